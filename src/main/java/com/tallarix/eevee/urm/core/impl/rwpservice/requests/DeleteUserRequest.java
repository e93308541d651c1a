/*
 * Builds a request to delete one user. The id is held as a String here, unlike the Integer id of
 * GetUserByIdRequest, and is sent under "id".
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class DeleteUserRequest extends RPMRequest {

	private static final String DELETE_USER_URL = "/common.rwp.users/User/Object/Delete.js";
	
	private String userId;
	
	
	public DeleteUserRequest(String userId) {
		this.userId = userId;
	}

	@Override
	protected String getUrlPath() {
		return DELETE_USER_URL;
	}

	@Override
	protected void addRequestParams() {
		params.put("id", userId);
	}
}
