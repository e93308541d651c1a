/*
 * Lists roles. The "filter" parameter is added only when setFilter received a non-null value, so a
 * default request sends no parameters.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

public class ListRolesRequest extends ListHolderRequest {

	private static final String GET_ROLES_URL ="/common.rwp.users/Role/Object/List.js";

	
	@Override
	protected void addRequestParams() {
		String filterText = getFilter();
		if (filterText != null) {
			params.put("filter", filterText);
		}
	}
	
	@Override
	protected String getUrlPath() {
		return GET_ROLES_URL;
	}

}
