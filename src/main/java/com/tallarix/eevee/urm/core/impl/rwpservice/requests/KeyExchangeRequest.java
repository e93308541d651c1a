/*
 * Sends a public key and a guid to the key-exchange endpoint. It extends RPMRequest, not the
 * encrypted base, so both go into plain params.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public class KeyExchangeRequest extends RPMRequest {

	private static final String KEY_EXCHANGE_URL ="/common.rwp/KeyExchange/KeyExchange.js";
	
	private String publicKey;
	private String guid;
	
	
	public KeyExchangeRequest(String publicKey, String guid) {
		this.publicKey = publicKey;
		this.guid = guid;
	}

	@Override
	protected String getUrlPath() {
		return KEY_EXCHANGE_URL;
	}

	@Override
	protected void addRequestParams() {
		params.put("guid", guid);
		params.put("publicKey", publicKey);
	}

}
