/*
 * Fetches default role permissions through the encrypted request base with an empty payload,
 * overriding only the endpoint path.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMEncryptedRequest;

public class GetDefaultRolePermissionsRequest extends RPMEncryptedRequest {

	private static final String GET_DEFAULT_ROLE_PERMISSIONS_URL ="/rpm.accesscontrol/DefaultRolePermissionsObject/Get.js";
	

	@Override
	protected String getUrlPath() {
		return GET_DEFAULT_ROLE_PERMISSIONS_URL;
	}

	@Override
	protected void addPayloadParams() {
		// No payload params required.
	}
}
