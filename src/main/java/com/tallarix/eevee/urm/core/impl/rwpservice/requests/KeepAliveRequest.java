/*
 * Calls the keep-alive endpoint, always sending userActive as the Boolean true rather than as a
 * string.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class KeepAliveRequest extends RPMRequest{

	private static final String KEEP_ALIVE_URL = "/common.rwp/KeepAlive/Object/KeepAlive.js";
	
	@Override
	protected String getUrlPath() {
		return KEEP_ALIVE_URL;
	}

	@Override
	protected void addRequestParams() {
		params.put("userActive", true);
	}
}
