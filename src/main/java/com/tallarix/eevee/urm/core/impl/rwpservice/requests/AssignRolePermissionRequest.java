/*
 * Builds a request that applies an operation to one permission of a role within a scope.
 * addRequestParams always adds the DBEUrmConst bundle constant alongside the constructor values.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class AssignRolePermissionRequest extends RPMRequest {

	private static final String ASSIGN_ROLE_PERMISSIONS_URL ="/common.rwp.users/Role/Object/Assign.js";
	
	private Integer scope;
	private Integer roleId;
	private String permission;
	private String operation;

	
	public AssignRolePermissionRequest(Integer scope, Integer roleId, String permission, String operation) {
		this.scope = scope;
		this.roleId = roleId;
		this.permission = permission;
		this.operation = operation;
	}

	@Override
	protected String getUrlPath() {
		return ASSIGN_ROLE_PERMISSIONS_URL;
	}

	@Override
	protected void addRequestParams() {
		params.put("scope", scope);
		// The role id goes under the generic key "id", not "roleId" as in the access-control
		// role-permission request.
		params.put("id", roleId);
		params.put("permission", permission);
		params.put("operation", operation);
		params.put("bundle", DBEUrmConst.BUNDLE);
	}

}
