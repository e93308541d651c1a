/*
 * Builds a password-change request on the encrypted base. The three passwords go into
 * payloadParams rather than params, so they travel in the RPMEncryptedRequest payload.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMEncryptedRequest;

public class ChangePasswordRequest extends RPMEncryptedRequest {

	private static final String CHANGE_PASSWORD_URL = "/common.rwp.users/User/Object/ChangePassword.js";
	
	private String oldPassword;
	private String newPassword;
	private String verifyPassword;
	
	
	public ChangePasswordRequest(String oldPassword, String newPassword, String verifyPassword) {
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.verifyPassword = verifyPassword;
	}

	@Override
	protected String getUrlPath() {
		return CHANGE_PASSWORD_URL;
	}

	@Override
	protected void addPayloadParams() {
		// All three values are sent exactly as given, and no comparison of newPassword with
		// verifyPassword happens here.
		payloadParams.put("oldPassword", oldPassword);
		payloadParams.put("newPassword", newPassword);
		payloadParams.put("verifyPassword", verifyPassword);
	}

}
