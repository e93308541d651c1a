/*
 * Implements the URM user source on top of the RPM web service, turning each user or role
 * operation into an RPMRequest built by the injected RequestFactory and sent through RPMService.
 * Login goes through getLoginResponse: it authenticates, marks the service as logged in, then
 * loads the user by username and again by numeric id so that the user's roles come from the
 * payload. Roles are kept in an in-memory map that is filled by getRoles and read by getRole and
 * getPermissionHolder, and reload with a null argument clears it. Only getLoginResponse goes
 * through the lazy getWebService accessor; the other request methods read the webService field
 * directly, so with the two-argument constructor they need a login to have set it first.
 */
package com.tallarix.eevee.urm.core.impl.datasource;

import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.rwpservice.RequestProgressMonitor;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUserPropertiesBean;
import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.DefaultLoginResponse;
import com.tallarix.urm.core.util.ILoginResponse;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IURMProgressMonitor;
import com.tallarix.urm.core.util.IUserSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A URM IUserSource implementation that provides access to IUser and IRole objects through the RPM web service.
 */
public class DBEUserSource implements IUserSource {
	
	private static Logger logger = LoggerFactory.getLogger(DBEUserSource.class);
	
	/**
	 * Builds every RPMRequest this source sends, so tests or other deployments can supply their
	 * own request objects.
	 */
	private final RequestFactory requestFactory;
	
    private IPermissionSource permSource;
    
    /**
     * Set by the three-argument constructor, or on first use of getWebService.
     */
    private RPMService webService;
    
    /**
     * Role id to role, replaced wholesale by a successful getRoles; getRole never fetches, so
     * lookups return null until getRoles has filled it.
     */
    private Map<String, IRole> roleCache = new HashMap<String, IRole>();
    /**
     * True only after a role list was fetched and parsed; while false, getRoles asks the service
     * again.
     */
    private boolean rolesCached = false;
    
    /**
     * Instance handed out by createDefaultUser; saveUser compares against it by identity and
     * refuses to send it.
     */
    private DBEUser defaultUser = null;
    
    public DBEUserSource(final IPermissionSource permSource, RequestFactory requestFactory) {
    	this.permSource = permSource;
    	this.requestFactory = requestFactory;
    }
    
    public DBEUserSource(final IPermissionSource permSource, RequestFactory requestFactory, RPMService webService) {
    	this(permSource, requestFactory);
    	
        this.webService = webService;
    }

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean isClosed() {
		// a user source implemented as a webservice will never be closed
		return false;
	}

	@Override
	public void close() {
	}

	@Override
	public void reload(final String[] usersToReload, final IURMProgressMonitor monitor) {
		// Only a null list means a full reload; a non-null list, even an empty one, leaves the
		// role cache untouched.
		if (usersToReload != null)
			return;
		// clear all user information
		roleCache.clear();
		rolesCached = false;
	}

	@Override
	public String getUserDomain() {
		return null;
	}

	@Override
	public boolean isHolderIDInUse(final String holderID, final IURMProgressMonitor monitor) {
		// no user can have the same username
		return true;
	}
	
	@Override
	public IUser getUser(final String userID, final String password,
			final IURMProgressMonitor monitor) {
		// A failed or null login response yields a response with no user, so this returns null
		// rather than throwing.
		return getLoginResponse(userID, password).getUser();
	}
	
	/**
	 * Fetches the user by numeric id and lets DBEUser parse the payload; returns null when the
	 * service reports failure.
	 */
	public IUser getUserWithRoles(Integer userId) throws Exception {
		RPMRequest getUserRequest = this.requestFactory.createGetUserByIdRequest(userId);
		
		IWebServiceResponse<Map<String, Object>> result = this.webService.executeRequest(getUserRequest);
    	if (result.success()) {
			DBEUser user = new DBEUser(permSource, false);
    		user.parsePayload(result.getPayLoad());
    		return user;
    	}
    	
    	return null;
	}

	@Override
	public IRole getRole(final String holderID,
			final IURMProgressMonitor monitor) {

		return roleCache.get(holderID);
	}
	
	@Override
	public IUser getUser(String userID, IURMProgressMonitor monitor) {
		return null;
	}

	@Override
	public IPermissionHolder getPermissionHolder(final String username,
			final IURMProgressMonitor monitor) {
		
		// Null or empty names short-circuit to null before the cache lookup.
		if (username == null || username.length() == 0)
			return null;
		
		// Permission holders are resolved as roles.
		return getRole(username, monitor);
	}

	@Override
	public IUser[] getUsers(final IURMProgressMonitor monitor) {
		// Asks for all users with system users excluded (first argument false) and no role filter
		// (null).
		RPMRequest listRequest = this.requestFactory.createListUsersRequest(false, null);
		
		IWebServiceResponse<Object[]> result = this.webService.executeRequest(listRequest);
    	if (result.success()) {
			try {
				// A parse failure is logged and falls through to return null, the same result as a
				// failed request.
				return DBEUser.parseUsersPayloadWithProperties(permSource, result.getPayLoad());
			} catch (Exception e) {
				logger.error("Unable to parse roles for user", e);
			}
    	}
		
		return null;
	}

	@Override
	public boolean removeRole(final String roleID,
			final IURMProgressMonitor monitor) throws IOException {
		// roles can't be removed
		return false;
	}

	@Override
	public boolean removeUser(final String userID,
			final IURMProgressMonitor monitor) throws IOException {
		
		RPMRequest request = this.requestFactory.createDeleteUserRequest(userID);
		
		// The result is true exactly when the service reports success; the payload is not
		// inspected.
		IWebServiceResponse<Object[]> result = this.webService.executeRequest(request);
    	if (result.success()) {
    		return true;
    	}
    	
		return false;
	}

	@Override
	public boolean saveRole(IRole role, IURMProgressMonitor monitor)
			throws IOException, UpdateException {
		
		RPMRequest createRole = this.requestFactory.createRoleRequest(role);
		IWebServiceResponse<Object> result = this.webService.executeRequest(createRole);
    	if (result.success()) {
    		return true;
    	}
    	
    	logger.error("Save role failed: " + result.getAllMessages());
    	// Failure text is handed to the monitor so a RequestProgressMonitor caller can show why
    	// the save was rejected.
    	updateProgressMonitor(monitor, result.getAllMessages());
    	
    	return false;
	}
	
	@Override
	public IUser createDefaultUser(IPermissionSource permissionSource) {
		defaultUser = new DBEUser(permissionSource, true);
		return defaultUser;
	}

	@Override
	public boolean updateUserPassword(final IUser user, final String oldPassword,
			final String password, final IURMProgressMonitor monitor) {
		
		// The new password is sent as both the new value and its verification value, so the two
		// always match.
		RPMRequest request = this.requestFactory.createChangePasswordRequest(oldPassword, password, password);
		IWebServiceResponse<Object> result = this.webService.executeRequest(request);
    	if (result.success()) {
    		return true;
    	}
    	
    	logger.error("Password change failed: " + result.getAllMessages());
		return false;
	}

	@Override
	public boolean updateUserRoles(String userID, String[] roles,
			IURMProgressMonitor monitor) {
		return false;
	}
	
	@Override
	public boolean createUser(final String username, final String password, IURMProgressMonitor monitor) {
		RPMRequest request = this.requestFactory.createUserRequest(username, password);
		IWebServiceResponse<Object[]> result = this.webService.executeRequest(request);
    	if (result.success()) {
    		return true;
    	}
    	logger.error("Create user failed: " + result.getAllMessages());
    	updateProgressMonitor(monitor, result.getAllMessages());
    	
		return false;
	}

	@Override
	public boolean saveUser(final IUser user, final String password, IURMProgressMonitor monitor) {
		
		// Returns false for any non-DBEUser, and for the default user, before any request is made.
		if (!(user instanceof DBEUser))
			return false;
		
		// Cannot save user to default user
		if (user == defaultUser)
			return false;
		
		DBEUser dbeuser = (DBEUser)user;
		
		// A user with no holder id has not been stored yet, so it is created using its display
		// name as the username; a null password there makes the factory build a password-less
		// create request.
		if (dbeuser.getHolderID() == null) {
			return createUser(user.getDisplayName(), password, monitor);
		} else {
			
			// Editing sends only the user's properties bean; without one, nothing is sent and
			// false is returned.
			if (dbeuser.getUserProperties() != null) {
				RPMRequest editUserRequest = this.requestFactory.createEditUserRequest(dbeuser.getUserProperties());
				IWebServiceResponse<Object[]> result = this.webService.executeRequest(editUserRequest);
				if (result.success()) {
					return true;
				}
				
				logger.error("Save user failed: " + result.getAllMessages());
		    	updateProgressMonitor(monitor, result.getAllMessages());
			} else {
				logger.error("Save user missing user props");
			}
		}
		
		return false;
	}

	@Override
	public IRole[] getRoles(final IURMProgressMonitor monitor) {
		
		// Cached roles are still filtered on every call, because the cache itself keeps the local
		// admin role.
		if (this.rolesCached) {
			return filterOutAdminRole(this.roleCache.values().toArray(new IRole[this.roleCache.size()]));
		}
		
		RPMRequest getRolesRequest = this.requestFactory.createListRolesRequest();
		IWebServiceResponse<Object[]> result = this.webService.executeRequest(getRolesRequest);
    	if (result.success()) {
    		Object[] rawRoles = result.getPayLoad();
    		try {
				// On a failed request or a parse error the flag stays false, so the next call
				// retries, and this call returns whatever the cache already held, possibly
				// nothing.
				this.roleCache = DBERole.parseRolePayload(permSource, rawRoles);
				this.rolesCached = true;
			} catch (Exception e) {
				logger.error("Unable to parse roles for user", e);
			}
    	}
    	
		return filterOutAdminRole(roleCache.values().toArray(new IRole[roleCache.size()]));
	}
	
	/**
	 * Drops every role whose display name equals the local admin name and keeps the others in
	 * order; null or empty input is returned unchanged. For example, roles named admin-name,
	 * Operator and Viewer come back as Operator and Viewer.
	 */
	private IRole[] filterOutAdminRole(IRole[] iRoles){

		if(iRoles == null || iRoles.length < 1) {
			return iRoles;
		}
		
		List<IRole> roleList = new ArrayList<>();
		for(int i =0; i< iRoles.length; i++) {
			IRole iRole = iRoles[i];
			if(false == iRole.getDisplayName().equals(DBEUrmConst.LOCAL_ADMIN_NAME)) {
				roleList.add(iRole);
			}
		}
		
		return roleList.stream().toArray(IRole[]::new);
	}
	
	private void updateProgressMonitor(IURMProgressMonitor monitor, String message) {
		// Only a RequestProgressMonitor can carry a response message; other monitor types are
		// silently ignored.
		if (monitor != null && monitor instanceof RequestProgressMonitor) {
			((RequestProgressMonitor)monitor).setResponseMessage(message);
		}
	}

	private RPMService getWebService() {
		// Lazily falls back to the shared service instance when the constructor was not given one,
		// and stores it in the field for later calls.
		if (this.webService == null) {
			this.webService = RPMService.getWebService();
		}
			
		return this.webService;
	}

	/**
	 * Always returns a response object: it holds a user only when both login and user lookup
	 * succeed, and a message only when a failed login returned non-empty text.
	 */
	public ILoginResponse getLoginResponse(final String username, final String password) {
		DefaultLoginResponse loginResponse = new DefaultLoginResponse();
		
		// Send login credentials to URL endpoint for authentication
		RPMRequest loginRequest = this.requestFactory.createLoginRequest(username, password);
		IWebServiceResponse<String> result = getWebService().executeRequest(loginRequest);
    	// A null login result leaves the response empty, with neither user nor message.
    	if (result != null) {
	    	if (result.success()) {
	    		// The service is marked logged in before the user lookups, so those follow-up
	    		// requests run as the authenticated session.
	    		getWebService().setLoggedIn(true);
	    		
	    		// Login succeeded, retrieve user details
	    		RPMRequest request = this.requestFactory.createGetUserByUsernameRequest(username);
	    		IWebServiceResponse<LinkedHashMap<String, Object>> userResult = getWebService().executeRequest(request);
	    		if (userResult.success()) {
	    			try {
						Map<String, Object> payload = userResult.getPayLoad();
						// The username lookup is used only to learn the numeric id; a missing or
						// non-Integer id ends in an exception that is logged, leaving the response
						// without a user.
						Integer userId = (Integer)payload.get("id");
						IUser user = getUserWithRoles(userId);
						loginResponse.setUser(user);
					} catch (Exception e) {
						logger.error("Unable to parse user details", e);
					}
	    		}
	    	} else {
				String loginMessage = result.getAllMessages();
				if (loginMessage.length() > 0) {
					loginResponse.setResponseMessage(loginMessage);
				}
	    	}
    	}

    	return loginResponse;
	}
	
	/**
	 * One method per RPM operation this source uses, each returning a ready-to-send request.
	 */
	public interface RequestFactory {
		RPMRequest createLoginRequest(String username, String password);
		RPMRequest createGetUserByUsernameRequest(String username);
		RPMRequest createGetUserByIdRequest(Integer userId);
		RPMRequest createListUsersRequest(Boolean isShowSystemUsers, String roleIds);
		RPMRequest createDeleteUserRequest(String userID);
		RPMRequest createRoleRequest(IRole role);
		RPMRequest createChangePasswordRequest(String oldPassword, String newPassword, String verifyPassword);
		RPMRequest createUserRequest(String username, String password);
		RPMRequest createEditUserRequest(DBEUserPropertiesBean userProps);
		RPMRequest createListRolesRequest();
	}
}
