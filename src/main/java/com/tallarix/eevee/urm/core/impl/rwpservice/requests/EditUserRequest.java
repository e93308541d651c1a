/*
 * Builds an encrypted save request for an existing user from a DBEUserPropertiesBean.
 * addPayloadParams always sends the id and the active flag, and adds each other property only when
 * it is non-null, so unset fields are absent from the payload rather than sent empty.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMEncryptedRequest;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUserPropertiesBean;

public class EditUserRequest extends RPMEncryptedRequest {

	private static final String EDIT_USER_URL = "/common.rwp.users/User/Object/Save.js";
	
	private DBEUserPropertiesBean userProps;
	
	
	public EditUserRequest(DBEUserPropertiesBean props) {
		this.userProps = props;
	}

	@Override
	protected String getUrlPath() {
		return EDIT_USER_URL;
	}

	@Override
	protected void addPayloadParams() {
		// The bean must carry a user id and an active flag, because both are converted with
		// toString and a null would throw NullPointerException here.
		payloadParams.put("id", userProps.getUserId().toString());
		payloadParams.put("active", userProps.isActive().toString());
		// For example, a bean with only lastName set yields a payload of id, active and lastName.
		if (userProps.getUserName() != null) {
			payloadParams.put("username", userProps.getUserName());
		}
		if (userProps.getPassword() != null) {
			payloadParams.put("password", userProps.getPassword());
		}
		if (userProps.getFirstName() != null) {
			payloadParams.put("firstName", userProps.getFirstName());
		}
		if (userProps.getLastName() != null) {
			payloadParams.put("lastName", userProps.getLastName());
		}
		if (userProps.getTitle() != null) {
			payloadParams.put("title", userProps.getTitle());
		}
		if (userProps.getEmail() != null) {
			payloadParams.put("email", userProps.getEmail());
		}
		if (userProps.getPhone() != null) {
			payloadParams.put("phone", userProps.getPhone());
		}
		if (userProps.getMobile() != null) {
			payloadParams.put("mobile", userProps.getMobile());
		}
		if (userProps.getDepartment() != null) {
			payloadParams.put("department", userProps.getDepartment());
		}
	}

}
