/*
 * Saves a role by copying every entry of the caller's property map into params unchanged, so the
 * caller chooses all keys and values.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

import java.util.HashMap;

public class SaveRoleRequest extends RPMRequest {

	private static final String SAVE_ROLE_URL ="/common.rwp.users/Role/Object/Save.js";
	
	private HashMap<String, Object> roleProps;
	
	
	public SaveRoleRequest(HashMap<String, Object> props) {
		this.roleProps = props;
	}

	@Override
	protected String getUrlPath() {
		return SAVE_ROLE_URL;
	}

	@Override
	protected void addRequestParams() {
		// The map is copied when params are built, so entries added after construction are
		// included.
		params.putAll(roleProps);
	}
}
