/*
 * Calls the logout authentication endpoint. Only the URL path is overridden, and no parameters are
 * added.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class LogoutRequest extends RPMRequest {

	private static final String LOGOUT_URL ="/common.rwp.users/User/Authentication/Logout.js";
	
	
	@Override
	protected String getUrlPath() {
		return LOGOUT_URL;
	}

}
