/*
 * Builds an encrypted login request whose payload carries the username, the password and a flush
 * flag.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMEncryptedRequest;

public class LoginRequest extends RPMEncryptedRequest{

	private static final String LOGIN_URL ="/common.rwp.users/User/Authentication/Login.js";
	
	private String username;
	private String password;

	
	public LoginRequest(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected String getUrlPath() {
		return LOGIN_URL;
	}

	@Override
	protected void addPayloadParams() {
		payloadParams.put("username", username);
		payloadParams.put("password", password);
		// The flag is sent as the string "false", not as a Boolean object, like the toString
		// values in EditUserRequest.
		payloadParams.put("flush", Boolean.toString(false));
	}

}
