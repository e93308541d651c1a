/*
 * Builds a bulk role-assignment request. getUrlPath returns the fixed access-control endpoint, and
 * addRequestParams copies the three constructor strings unchanged into the inherited params map.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class AssignRoleBulkRequest extends RPMRequest {

	private static final String ASSIGN_ROLE_TO_USER_URL = "/rpm.accesscontrol/UserAssignObject/Assign.js";
	
	/**
	 * Sent as a single string value, so the caller formats any list of several ids.
	 */
	private String userIds;
	private String roleIds;
	private String operation;
	
	
	public AssignRoleBulkRequest(String userIds, String roleIds, String operation) {
		this.userIds = userIds;
		this.roleIds = roleIds;
		this.operation = operation;
	}

	@Override
	protected String getUrlPath() {
		return ASSIGN_ROLE_TO_USER_URL;
	}

	@Override
	protected void addRequestParams() {
		params.put("userIds", userIds);
		params.put("roleIds", roleIds);
		params.put("operation", operation);
	}

}
