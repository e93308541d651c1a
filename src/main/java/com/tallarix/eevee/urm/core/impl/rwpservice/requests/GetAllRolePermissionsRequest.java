/*
 * Fetches all permissions of one role from the access-control service. The Integer id is sent
 * under "roleId" rather than the "id" key used by the users-service role requests.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class GetAllRolePermissionsRequest extends RPMRequest {

	private static final String GET_ALL_ROLE_PERMISSIONS = "/rpm.accesscontrol/RolePermissionsObject/Get.js";
	
	private Integer roleId;
	
	
	public GetAllRolePermissionsRequest(Integer roleId) {
		this.roleId = roleId;
	}

	@Override
	protected String getUrlPath() {
		return GET_ALL_ROLE_PERMISSIONS;
	}

	@Override
	protected void addRequestParams() {
		params.put("roleId", roleId);
	}

}
