package com.tallarix.eevee.urm.core.impl.rwpservice;

/**
 * Interface class for the web services processing result. 
 */
public interface IWebServiceResponse<T>
{
	/**
	 * Shared key names for the response code and message list fields of a web service response.
	 */
	public static final String RESPONSE_CODE = "responseCode";
	public static final String MESSAGES = "messages";
	
	/**
	 * get the web service execute result.
	 * @return the result, true if succeed, otherwise false.
	 */
	public boolean success();
	
	/**
	 * get the data returned from web service. 
	 * @return the data returned from web service.
	 */
	public T getPayLoad();
	
	/**
	 * get the text message count.
	 * @return the text message count.
	 */
	public int getMessageCount();
	
	/**
	 * get the text message at index.
	 * @param index the provided index.
	 * @return the text message at the index.
	 */
	public String getMessageAt(int index);
	
	/**
	 * get the text message list with string.
	 * @return the text message list string.
	 */
	public String getAllMessages();
	
	/**
	 * get the return code from web service.
	 * @return the return code.
	 */
	public int getResponseCode();
}
