/*
 * Abstract base for list requests that holds an optional filter string. The filter stays null
 * until setFilter is called, and subclasses read it through getFilter.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice.requests;

import com.tallarix.eevee.urm.core.impl.rwpservice.RPMRequest;

public abstract class ListHolderRequest extends RPMRequest {

	private String filterText = null;

	
	public void setFilter(String filter) {
		this.filterText = filter;
	}
	
	protected String getFilter() {
		return filterText;
	}
	
}
