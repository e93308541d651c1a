/*
 * Fetches the access-control configuration settings. Only getUrlPath is overridden, and no
 * parameters of its own are added.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class GetDefaultPermissionPolicyRequest extends RPMRequest {

	private static final String GET_DEFAULT_PERMISSION_SETTINGS = "/rpm.accesscontrol/Configuration/GetSettings.js";
	
	
	@Override
	protected String getUrlPath() {
		return GET_DEFAULT_PERMISSION_SETTINGS;
	}

}
