/*
 * Looks up a user by username through the authentication endpoint rather than the user object
 * endpoints. The name is sent under "username".
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class GetUserByUsernameRequest extends RPMRequest 
{
	private static final String GET_USER_URL ="/common.rwp.users/User/Authentication/User.js";
	private String username;
	
	
	public GetUserByUsernameRequest(String username) {
		this.username = username;
	}
	
	
	@Override
	protected String getUrlPath() {
		return GET_USER_URL;
	}

	@Override
	protected void addRequestParams() {
		params.put("username", username);
	}
}
