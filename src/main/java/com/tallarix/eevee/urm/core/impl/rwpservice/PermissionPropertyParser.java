package com.tallarix.eevee.urm.core.impl.rwpservice;

import com.tallarix.eevee.urm.core.impl.constants.Permission;
import com.tallarix.urm.core.permission.PermissionProperty;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Parses the permission data that comes back from RPM
 * 
 * 
 */
public class PermissionPropertyParser {
	private static final String PERMISSION = "permission";
	
	/**
	 * Parses the {@link PermissionProperty} list that gets returned from RPM for a specific holder id.
	 * @param holderId - the id that identifies the roles or user.
	 * @param payload - the list of permission properties
	 * @return - the PermissionProperties
	 */
	public PermissionProperty[] parsePermissionPayload(String holderId, Object[] payload) {
		Collection<PermissionProperty> props = new LinkedList<>();
				
		// Each non-null entry must be a map with a "path" string and a nested "permission" map
		// holding "authorized" and "permission". Null entries are skipped.
		for (Object perm : payload) {
			if(perm!=null){
				LinkedHashMap<String,Object> permObj = (LinkedHashMap)perm;
				LinkedHashMap<String,Object> permission = (LinkedHashMap)permObj.get(PERMISSION);
				Boolean authorized = (Boolean)permission.get("authorized");
				
				String permissionName = Permission.remotePermissionToName((String)permission.get("permission"));
				
				String itemObjectID = (String)permObj.get("path");
				// Backslash separators become commas, e.g. "a\b\c" becomes "a,b,c".
				itemObjectID = itemObjectID.replace("\\", ",");

				PermissionProperty prop = new PermissionProperty(holderId, itemObjectID, permissionName, permissionName, Permission.remotePermissionToState(authorized));
				props.add(prop);
			}
		}
		
		// Output order follows payload order.
		return props.toArray(new PermissionProperty[props.size()]);
	}

}
