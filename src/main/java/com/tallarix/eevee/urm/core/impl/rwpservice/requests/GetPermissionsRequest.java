/*
 * Lists permission descriptors through the RPMGetRequest base, supplying only the endpoint path
 * and no parameters.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMGetRequest;

public class GetPermissionsRequest extends RPMGetRequest {

	private static final String GET_PERMISSIONS_URL = "/common.rwp.users/PermissionDescriptor/Object/List.js";

	@Override
	protected String getUrlPath() {
		return GET_PERMISSIONS_URL;
	}
}
