/*
 * Builds a request to delete one role, identified by its Integer id and sent under "id" to the
 * role delete endpoint.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class DeleteRoleRequest extends RPMRequest {

	private static final String DELETE_ROLE_URL = "/common.rwp.users/Role/Object/Delete.js";
	
	private Integer roleId;
	
	
	public DeleteRoleRequest(Integer roleId) {
		this.roleId = roleId;
	}

	@Override
	protected String getUrlPath() {
		return DELETE_ROLE_URL;
	}

	@Override
	protected void addRequestParams() {
		params.put("id", roleId);
	}

}
