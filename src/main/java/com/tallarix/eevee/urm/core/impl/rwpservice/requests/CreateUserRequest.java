/*
 * Builds an encrypted user-creation request whose payload carries a username and an optional
 * password.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMEncryptedRequest;

public class CreateUserRequest extends RPMEncryptedRequest {

	private static final String CREATE_USER_URL = "/common.rwp.users/User/Object/Create.js";
	
	private String username;
	private String password;
	
	
	public CreateUserRequest(String username) {
		// A null password makes addPayloadParams leave the "password" key out entirely.
		this(username, null);
	}
	
	public CreateUserRequest(String username,String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	protected String getUrlPath() {
		return CREATE_USER_URL;
	}

	@Override
	protected void addPayloadParams() {
		payloadParams.put("username", username);
		// Only null is skipped, so an empty string password is still sent.
		if (password != null) {
			payloadParams.put("password", password);
		}
	}
}
