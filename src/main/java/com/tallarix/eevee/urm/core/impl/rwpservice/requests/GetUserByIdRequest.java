/*
 * Fetches one user by its Integer id, sent under "id". This is the same key used by the edit and
 * delete user requests.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class GetUserByIdRequest extends RPMRequest {

	private static final String GET_USER_BY_ID_URL ="/common.rwp.users/User/Object/Get.js";
	
	private Integer userId;
	
	
	public GetUserByIdRequest(Integer userId) {
		this.userId = userId;
	}


	@Override
	protected String getUrlPath() {
		return GET_USER_BY_ID_URL;
	}


	@Override
	protected void addRequestParams() {
		params.put("id", userId);
	}
}
