/*
 * Posts a single "path" parameter to the OgpDevice Create endpoint of the access-control service.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class UpdateOgpDeviceRequest extends RPMRequest {

	private static final String CREATE_OGP_DEVICE_URL = "/rpm.accesscontrol/OgpDeviceObject/Create.js";
	
	private String path;

	
	public UpdateOgpDeviceRequest(String path) {
		this.path = path;
	}

	@Override
	protected String getUrlPath() {
		return CREATE_OGP_DEVICE_URL;
	}

	@Override
	protected void addRequestParams() {
		params.put("path", path);
	}

}
