package com.tallarix.eevee.urm.core.impl.userprofile;

import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.constants.Permission;
import com.tallarix.eevee.urm.core.impl.rwpservice.IDataParser;
import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.userprofile.impl.Permissions;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.permobj.UserWithPermSource;

import java.util.Map;

public class DBEUser extends UserWithPermSource implements IDataParser<Map<String, Object>>{

	/**
	 * When shouldLoadPermissions is true, the first setHolderID call loads and caches permissions.
	 * The flag is then cleared, so this happens at most once.
	 */
	public DBEUser(final IPermissionSource permSource, boolean shouldLoadPermissions) {
		super(permSource);
		this.shouldLoadPermissions = shouldLoadPermissions;
	}
	
	public DBEUser(final String userID, final String displayName, final IRole[] roles,
			final IPermissions permissions, boolean active, boolean configurable) {
		// This constructor leaves shouldLoadPermissions false, so setting an ID never preloads
		// permissions.
		super(userID, displayName, roles, permissions, active, configurable);
		// the holder name is set to the account's username
		setHolderName(userID);
	}
	
	// transaction engine data
	private boolean admin = false;
	
	private DBEUserPropertiesBean userProperties;
	
	private boolean shouldLoadPermissions = false;
	
	@Override
	public void parsePayload(Map<String, Object> payload) throws Exception {
		try {
			// only username and active  state are the fundamental
			// fields of the user object
			setDisplayName((String)payload.get("username")); 
			setHolderName((String)payload.get("username")); 
			setActive(((Boolean)payload.get("active")).booleanValue());
			// admin becomes true as soon as any parsed role is administrative. It is not set back
			// to false here.
			Object [] userRoles = (Object [])payload.get("roles");
			if(userRoles != null) {
				Map<String, IRole> roleMap = DBERole.parseRolePayload(getPermissionSource(), userRoles);
				// The roles come from map values, so their order is not the payload order and
				// roles with the same ID collapse into one.
				setRoles(roleMap.values().toArray(new IRole[roleMap.size()]));
				for (IRole role : getRoles()) {
					if (((DBERole)role).isAdministrative()) {
						admin = true;
						break;
					}
				}
			}
			// The ID comes after the roles, so permissions a preloading user caches see its admin state.
			Integer userId = (Integer)payload.get("id"); 
			if(userId != null)
				setHolderID(userId.toString());
		}
		catch (Exception e) {
			throw e;
		}
		
	}
	
	/**
	 * Convert retrieved array of users to an array of IUser(s) holding DBEUser objects
     * Keep user properties included
	 * @param permSource - permission source given to each parsed user
	 * @param rawUsers - Json objects retrieved from RPM containing user information
	 * @return IUser[] object 
	 * @throws Exception 
	 */
	public static IUser[] parseUsersPayloadWithProperties(IPermissionSource permSource, Object[] rawUsers) throws Exception {
		try {
			// There is one slot per raw entry, and a null entry leaves null at the same index, so
			// result indices match the payload.
			IUser[] userList = new IUser[rawUsers.length];
			for(int i = 0; i < rawUsers.length; i++) {
				Map<String, Object> rawUser = (Map<String, Object>)rawUsers[i];
				
				if(rawUser != null) {							
					DBEUser user = parseSingleUserPayloadWithProperties(permSource, rawUser);
					userList[i] = user;
					}
			}
						
			return userList;			
		}
		catch (Exception e) {
			throw e;
		}
	}
	
    /**
     * set all user properties
     * @param permSource
     * @param rawUser
     * @return
     * @throws Exception
     */
	private static DBEUser parseSingleUserPayloadWithProperties(IPermissionSource permSource, Map<String, Object> rawUser) throws Exception {
		try {
			// Built with shouldLoadPermissions false, so setting the holder ID below does not
			// fetch permissions. Roles are not parsed here, so admin stays false.
			DBEUser user = new DBEUser(permSource, false);

			user.setDisplayName((String)rawUser.get("username")); 
			user.setHolderName((String)rawUser.get("username")); 
			// "active" is required: if it is missing, a NullPointerException is thrown.
			user.setActive(((Boolean)rawUser.get("active")).booleanValue());
			Integer userId = (Integer)rawUser.get("id"); 
			if(userId != null)
				user.setHolderID(userId.toString());
			
			// set user properties
			user.userProperties = new DBEUserPropertiesBean();

			user.userProperties.setDomain((String)rawUser.get("domain"));
			user.userProperties.setUserName((String)rawUser.get("username"));
			user.userProperties.setUserId((Integer)rawUser.get("id"));
			user.userProperties.setActive(((Boolean)rawUser.get("active")).booleanValue());
			user.userProperties.setPassword((String)rawUser.get("password"));
			user.userProperties.setFirstName((String)rawUser.get("firstName"));
			user.userProperties.setLastName((String)rawUser.get("lastName"));
			user.userProperties.setTitle((String)rawUser.get("title"));
			user.userProperties.setEmail((String)rawUser.get("email"));
			user.userProperties.setPhone((String)rawUser.get("phone")); 
			user.userProperties.setMobile((String)rawUser.get("mobile"));
			user.userProperties.setDepartment((String)rawUser.get("department"));

			return user;
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	@Override
	public IPermissions getPermissions() {
		// The fetch and the five admin entries below happen once per cache. Each entry's state
		// comes from isAdmin(), so non-admin users get the same keys with the non-admin state.
		if (!permissionsCached) {
			// We need parsed permissions in order to do an override
			// for "User Rights Manager Admin"
			Permissions permissions = new Permissions();
			permissions.initializeCache(permSource.getPermissions(getUserHolderID(), null));
			if (permissions != null) {
				// You cannot modify an object unless you're admin - this is the definition
				// of the admin application, hardcoded here
				createAdminPermission(permissions, "permobj", "modifyobj");
				// Modify user/role
				createAdminPermission(permissions, "permholders", "modifyuser");
				createAdminPermission(permissions, "permholders", "modifyrole");
				// View modified objects
				createAdminPermission(permissions, "permobj", "viewobj");
				// View user/role
				createAdminPermission(permissions, "permholders", "viewuser");
				super.setPermissions(permissions);
			}
			setPermissions(permissions);
			permissionsCached = true;
		}

		// the above call will cache the permissions so that the call below
		// only returns a cached version
		return super.getPermissions();
	}

	public IPermissions getUnifiedPermissions() {
		return this.getPermissions();
		
	}

	/**
	 * To enable/disable permission editing for users, return false
	 */
	public boolean isConfigurable() {
		// No users can be edited
		return false;
	}

	public boolean isAdmin() {
		return admin;
	}

	private void createAdminPermission(Permissions permissions, String relativeId, String propId) {
		// For example, relativeId "permholders" gives the key
		// "userRightsManagement.admin,permholders". modifyuser, modifyrole and viewuser share that
		// key and differ only by propId.
		String key = "userRightsManagement.admin," + relativeId;
		permissions.addToCache(key, new PermissionProperty(getHolderID(), key,
				propId, "Admin", Permission.remotePermissionToState(isAdmin())));
	}
	
	private String getUserHolderID() {
		String holder = getHolderID();
		// "@default" is passed through unchanged, and any other ID is converted by createUserID. A
		// null holder ID throws NullPointerException.
		return holder.equals("@default") ? holder : DBEUrmConst.createUserID(getHolderID());
	}

	public DBEUserPropertiesBean getUserProperties() {
		return userProperties;
	}

	public void setUserProperties(DBEUserPropertiesBean userProperties) {
		this.userProperties = userProperties;
	}
	
	@Override
	public String getDisplayName() {
		
		String name = "";
		boolean hasName = false;
		if (userProperties != null) {
			// Name parts shorter than two characters are ignored. First "Ann", last "Lee" and base
			// name "alee" give "Ann Lee (alee)". First "A" alone gives just "alee".
			if (userProperties.getFirstName() != null && userProperties.getFirstName().length() > 1)
			{
				hasName = true;
				name += userProperties.getFirstName();
			}
			if (userProperties.getLastName() != null && userProperties.getLastName().length() > 1)
			{
				hasName = true;
				if (name.length() > 0)
				{
					name += " ";
				}
				name += userProperties.getLastName();
			}
		}
		
		return hasName ? (name + " (" + super.getDisplayName() + ")") : super.getDisplayName();
	}

	@Override
	public void setHolderID(String holderID) {
		super.setHolderID(holderID);
		// The ID is stored before preloading so that the permission lookup uses the new ID.
		preloadPermissions();
	}
	
	private void preloadPermissions() {
		if (shouldLoadPermissions && permSource != null) {
			// By invoking this, permissions are loaded and cached already
			getUnifiedPermissions();
			// The flag is cleared so that later ID changes do not trigger another load.
			shouldLoadPermissions = false;
		}		
	}
	@Override
	public IPermissionHolder[] parseHolderList(Object[] payload) throws Exception {
		// A user's holders are roles. Roles sharing an ID collapse into one, and the order follows
		// the map rather than the payload.
		Map<String, IRole> roleMap = DBERole.parseRolePayload(getPermissionSource(), payload);
		return roleMap.values().toArray(new IRole[roleMap.size()]);		
	}

	public boolean isLDAP() {
		
		// Users built without properties, for example by parsePayload, are never reported as LDAP.
		if (getUserProperties() == null){
			return false;
		}
		else return DBEUrmConst.DOMAIN_LDAP.equals(getUserProperties().getDomain());
	}

}
