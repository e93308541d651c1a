package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.eevee.urm.core.impl.userprofile.DBERole;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.rice.internal.URMActivator;

public class VerifyUserPermissionsRequest extends RPMRequest {

	private static final String VERIFY_USER_PERMISSION_URL = "/rpm.accesscontrol/VerifyUserPermissionsObject/Get.js";
	
	private String userId;
	private boolean isDefaultUser;
	
	public VerifyUserPermissionsRequest(String userId) {
		setUserId(userId);
	}

	@Override
	protected String getUrlPath() {
		return VERIFY_USER_PERMISSION_URL;
	}

	@Override
	protected void addRequestParams() {
		// The three strings are parallel lists in which the nth entry of each describes the same
		// role. Every entry ends with a comma, so two roles with IDs 3 and 7 give "3,7,". With no
		// active user, all three are sent as empty strings.
		String roleIds 		= "";
		String roleActive 	= "";
		String roleAdmin	= "";
		DefaultPermissionsService dps = (DefaultPermissionsService) URMActivator.getDefault().getPermissionsService();
		DBEUser user = (DBEUser) dps.getActiveUser();
		if (user != null)
		{
			for(IRole role : user.getRoles()) {
				DBERole r = (DBERole) role;
				roleIds += r.getHolderID() + ",";
				roleActive += r.isActive() + ",";
				roleAdmin += r.isAdministrative() + ",";
			}
		}
		// For "@default", userId is null here, so no userId parameter is sent and the server
		// relies on isDefaultUser alone.
		if (userId != null) {
			this.params.put("userId", userId);
		}
		this.params.put("roleIds", roleIds);
		this.params.put("roleActive", roleActive);
		this.params.put("roleAdmin", roleAdmin);
		this.params.put("isDefaultUser", isDefaultUser);
	}
	
	/**
	 * <p>
	 * Set either the default user or userId.
     * <br/>If the userId equals "@default":
     * <br/>-> user id is set to null
     * <br/>-> isDefaultUser is set to true
     * <br/>If the userId does not = "@default":
     * <br/>-> user id is set to the userId parameter
     * <br/>-> isDefaultUser is set to false 
	 * </p>
	 * 
	 * @param userId
	 *            or "@default" if isDefaultUser is true.
	 */
	private void setUserId(final String userId) {
		if (userId != null && userId.equals("@default")) {
			this.userId = null;
			isDefaultUser = true;
		}
		else {
			this.userId = userId;
			isDefaultUser = false;
		}
	}
	
}
