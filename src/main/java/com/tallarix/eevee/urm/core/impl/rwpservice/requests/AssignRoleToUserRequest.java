/*
 * Builds a request that applies an operation linking one role to one user, sent to the
 * users-service assign endpoint.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class AssignRoleToUserRequest extends RPMRequest {

	private static final String ASSIGN_ROLE_TO_USER_URL ="/common.rwp.users/User/Object/Assign.js";
	
	private String userId;
	private String roleId;
	private String operation;
	
	
	public AssignRoleToUserRequest(String userId, String roleId, String operation) {
		this.userId = userId;
		this.roleId = roleId;
		this.operation = operation;
	}

	@Override
	protected String getUrlPath() {
		return ASSIGN_ROLE_TO_USER_URL;
	}

	@Override
	protected void addRequestParams() {
		// The user goes under "id" and the role under "role", unlike the bulk request's "userIds"
		// and "roleIds" keys.
		params.put("id", userId);
		params.put("role", roleId);
		params.put("operation", operation);
	}
}
