/*
 * Builds a role-creation request from an IRole, sending only its display name as the "name"
 * parameter.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;
import com.tallarix.urm.core.userprofile.IRole;

public class CreateRoleRequest extends RPMRequest {
	
	private static final String CREATE_ROLE = "/common.rwp.users/Role/Object/Create.js";
	
	private IRole role;
	
	
	public CreateRoleRequest(IRole role) {
		this.role = role;
	}

	@Override
	protected void addRequestParams() {
		// The name is read when params are built, not in the constructor, so it is whatever the
		// role returns at that time.
		params.put("name", role.getDisplayName());
	}

	@Override
	protected String getUrlPath() {
		return CREATE_ROLE;
	}
	
}
