/*
 * Lists users. It always sends the showSystemUsers flag and adds "includedRoles" and "filter" only
 * when they are non-null.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

public class ListUsersRequest extends ListHolderRequest {

	private static final String LIST_USER_URL ="/common.rwp.users/User/Object/List.js";
	
	private boolean isShowSystemUsers;
	private String roleIds;
	
	
	/**
	 * The Boolean argument is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public ListUsersRequest(Boolean isShowSystemUsers) {
		this.isShowSystemUsers = isShowSystemUsers;
	}
	
	public ListUsersRequest(Boolean isShowSystemUsers, String roleIds) {
		this.isShowSystemUsers = isShowSystemUsers;
		this.roleIds = roleIds;
	}
	
	@Override
	protected String getUrlPath() {
		return LIST_USER_URL;
	}

	@Override
	protected void addRequestParams() {
		params.put("showSystemUsers", isShowSystemUsers);
		// For example, new ListUsersRequest(true) with no filter set sends only
		// showSystemUsers=true.
		if (roleIds != null) {
			params.put("includedRoles", roleIds);
		}
		String filterText = getFilter();
		if (filterText != null) {
			params.put("filter", filterText);
		}
	}

}
