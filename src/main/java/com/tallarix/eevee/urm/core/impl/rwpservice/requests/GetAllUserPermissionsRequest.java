/*
 * Fetches all permissions of one user from the access-control service. The Integer id is sent
 * under "userId" rather than the "id" key used by GetUserByIdRequest.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class GetAllUserPermissionsRequest extends RPMRequest {

	private static final String GET_ALL_USER_PERMISSIONS = "/rpm.accesscontrol/UserPermissionsObject/Get.js";
	
	private Integer userId;
	
	
	public GetAllUserPermissionsRequest(Integer userId) {
		this.userId = userId;
	}

	@Override
	protected String getUrlPath() {
		return GET_ALL_USER_PERMISSIONS;
	}

	@Override
	protected void addRequestParams() {
		params.put("userId", userId);
	}

}
