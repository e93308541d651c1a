/*
 * Sends caller-supplied parameters to an arbitrary endpoint path. Its own params field shadows the
 * inherited one, so addRequestParams must copy from this.params into super.params.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

import java.util.Map;

public class GenericRPMRequest extends RPMRequest {

	private String endpointUrl;
	private Map<String,Object> params;
	
	
	public GenericRPMRequest(String endpointUrl, Map<String,Object> params) {
		this.endpointUrl = endpointUrl;
		this.params = params;
	}

	@Override
	protected String getUrlPath() {
		return endpointUrl;
	}

	@Override
	protected void addRequestParams() {
		super.params.putAll(this.params);
	}
	
	
}
