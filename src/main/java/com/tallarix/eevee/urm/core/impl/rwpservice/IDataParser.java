/*
 * Declares parsing of a typed response and of an object array into permission holders.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice;

import com.tallarix.urm.core.userprofile.IPermissionHolder;

public interface IDataParser<T> {
	public void parsePayload(T response) throws Exception;
	
	public IPermissionHolder[] parseHolderList(Object[] payload) throws Exception;
}
