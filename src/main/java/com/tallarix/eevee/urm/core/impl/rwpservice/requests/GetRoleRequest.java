/*
 * Fetches one role by its Integer id, which is sent under "id" to the users-service role get
 * endpoint.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class GetRoleRequest extends RPMRequest {

	private static final String GET_ROLE_URL = "/common.rwp.users/Role/Object/Get.js";
	
	private Integer roleId;
	
	
	public GetRoleRequest(Integer roleId) {
		this.roleId = roleId;
	}

	@Override
	protected String getUrlPath() {
		return GET_ROLE_URL;
	}

	@Override
	protected void addRequestParams() {
		params.put("id", roleId);
	}

}
