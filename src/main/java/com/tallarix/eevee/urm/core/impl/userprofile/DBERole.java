package com.tallarix.eevee.urm.core.impl.userprofile;

import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.rwpservice.IDataParser;
import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.userprofile.impl.Permissions;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.permobj.RoleWithPermSource;

import java.util.HashMap;
import java.util.Map;

public class DBERole extends RoleWithPermSource implements IDataParser<Map<String, Object>> {

	public DBERole(IPermissionSource permSource) {
		super(permSource);
	}
	
	public DBERole(final String roleID, final String displayName,
			final IUser[] users, final IPermissions permissions,
			boolean active, boolean configurable) {
		super(roleID, displayName, users, permissions, active, configurable);
	}
	
	/**
	 * Get IPermissionSource of the role.
	 * @return an instance of IPermissionSource
	 */
	public IPermissionSource getPermissionSource() {
		return this.permSource;
	}
	
	// transaction engine data
	private boolean admin = false;
	private boolean isRemotelyAssignable;
	private String domain;
	
	/**
	 * @param	payload			The payload contains role properties 
	 */
	@Override
	public void parsePayload(Map<String, Object> payload) throws Exception  {
		try {
			// name, active and administrative are fundamental fields of the role payload
			setDisplayName((String)payload.get("name"));
			// "active" and "administrative" must be present Booleans: a missing one throws
			// NullPointerException and a wrong type throws ClassCastException.
			// "remotelyAssignable" may be absent and then defaults to false.
			setActive(((Boolean)payload.get("active")).booleanValue());
			admin = ((Boolean)payload.get("administrative")).booleanValue();
			// "id" must be an Integer if present. If it is absent, the holder ID is left as it
			// was.
			Integer id = (Integer)payload.get("id");
			domain = (String)payload.get("domain");
			if (payload.get("remotelyAssignable") != null)
				isRemotelyAssignable = ((Boolean)payload.get("remotelyAssignable")).booleanValue();
			else
				isRemotelyAssignable = false;
			
			if(id != null)
				setHolderID(Integer.toString(id.intValue()));
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	@Override
	public IPermissions getPermissions() {
		String roleHolderId = DBEUrmConst.createRoleID(getHolderID());
		// Permissions are fetched from the permission source only while permissionsCached is
		// false. Later calls return the cached set.
		if (!permissionsCached) {
			Permissions permissions = new Permissions();
			permissions.initializeCache(permSource.getPermissions(roleHolderId, null));
			setPermissions(permissions);
			permissionsCached = true;
		}
		
		return super.getPermissions();
	}

	public boolean isConfigurable() {
		// Administrative roles are never configurable.
		return !isAdministrative();
	}

	
	@Override
	public String toString() {
		return getDisplayName() + "(" + (isActive() ? "Active" : "Inactive") + ")";
	}


	public boolean isAdministrative() {
		return admin;
	}
	
	/**
	 * Convert the role array of the object payload to Map of <i>Role Id --> DBERole</i>
	 * @param permSource - permission source given to each parsed role
	 * @param rawRoles - Json objects retrieved from RPM containing role information
	 * @return Map object containing the roles by their role ID
	 * @throws Exception 
	 */
	public static Map<String, IRole> parseRolePayload(IPermissionSource permSource, Object[] rawRoles) throws Exception {
		// Roles are keyed by holder ID, so two payload entries with the same ID keep only the
		// later one. Null entries are skipped.
		Map<String, IRole> roleList = new HashMap<String, IRole>();
		
		try {
			for(int i = 0; i < rawRoles.length; i++) {
				Map<String, Object> rawRole = (Map<String, Object>)rawRoles[i];
				
				if(rawRole != null) {
					DBERole role = new DBERole(permSource);
					role.parsePayload(rawRole);
					roleList.put(role.getHolderID(), role);
				}
			}
			
			return roleList;
		}
		catch (Exception e) {
			throw e;
		}
		
	}
	
	public boolean isRemotelyAssignable() {
		return isRemotelyAssignable;
	}
	
	public void setRemotelyAssignable(boolean isRemotelyAssignable) {
		this.isRemotelyAssignable = isRemotelyAssignable;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Parse a list of permission holders (i.e. users)
	 */
	@Override
	public IPermissionHolder[] parseHolderList(Object[] payload) throws Exception {
		// A role's holders are users, parsed together with their properties.
		return DBEUser.parseUsersPayloadWithProperties(getPermissionSource(), payload);
	}

	public boolean isLDAP() {
		return DBEUrmConst.DOMAIN_LDAP.equals(getDomain());
	}
}
