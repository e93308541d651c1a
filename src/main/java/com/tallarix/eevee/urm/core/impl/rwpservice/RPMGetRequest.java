package com.tallarix.eevee.urm.core.impl.rwpservice;

/**
 * A {@link RPMRequest} that reaches out to the RPM with a GET request instead 
 * of a POST.
 * 
 */
public abstract class RPMGetRequest extends RPMRequest {
	
	/**
	 * Final, so subclasses cannot switch a GET request to another method.
	 */
	@Override
	protected final String getRequestType() {
		return GET;
	}

}
