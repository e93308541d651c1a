/*
 * Fetches the OgpDevice object from the access-control service for one scope. The scope is passed
 * as a String under "scope".
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class GetOgpDeviceRequest extends RPMRequest {

	private static final String GET_OGP_DEVICE_URL = "/rpm.accesscontrol/OgpDeviceObject/Get.js";
	
	private String scope;
	
	
	public GetOgpDeviceRequest(String scope) {
		this.scope = scope;
	}

	@Override
	protected String getUrlPath() {
		return GET_OGP_DEVICE_URL;
	}

	@Override
	protected void addRequestParams() {
		params.put("scope", scope);
	}

}
