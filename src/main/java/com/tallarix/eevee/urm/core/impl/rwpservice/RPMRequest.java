package com.tallarix.eevee.urm.core.impl.rwpservice;

import java.util.HashMap;
import java.util.Map;

/**
 * The base RPM request, from which all RPM requests should extend
 * 
 *
 */
public abstract class RPMRequest {
	/**
	 * User-Agent text, built once and then shared by every request.
	 */
	private static String dbInfo = null;

	protected static final String POST = "POST";
	protected static final String GET = "GET";
	protected static final String DOMAIN = "rpm.accesscontrol";
	
	protected boolean isJson = false;
	private RPMService service = null;
	protected final Map<String,Object> params = new HashMap<>();
	
	
	/**
	 * The service is stored before addRequestParams, because subclasses reach it through
	 * getRPMService while adding parameters.
	 */
	protected <T> IWebServiceResponse<T> execute(RPMService rpmService) {
		this.service = rpmService;
		
		addRequestParams();

		// The path is appended to the base URL as is, so one of them must carry the separating
		// slash.
		String response = createRequestHelper().doHttpRequest(service.getBaseUrl() + getUrlPath(), getRequestType(), getHeaders(), params, isJson);
		return parseResults(response);
	}
	

	
	/**
	 * Get an instance of the request helper to handle the HTTP requests.
	 * @return an instance of the request helper.
	 */
	protected RequestHelper createRequestHelper() {
		return new RequestHelper();
	}
	
	/**
	 * Parses out the generic request results.
	 * @param response - the response
	 * @return - the parsed results.
	 */
	protected <T> IWebServiceResponse<T> parseResults(String response) {
		return RequestHelper.parseResults(response);
	}
	

	
	/**
	 * Get the URL path, relative to the service base URL, that this request is meant to call.
	 * @return the URL path
	 */
	protected abstract String getUrlPath();
	/**
	 * Get the request type for this request.  Default impl is POST but override
	 * if different
	 * @return the request method
	 */
	protected String getRequestType() {
		return POST;
	}
	
	/**
	 * Overriding this method allows extending classes to add whatever request parameters
	 * to the given {@link #params} that they need.  Default impl is empty.
	 */
	protected void addRequestParams() {
		
	}
	
	
	/**
	 * Get all the headers for this request.  Default impl is the session cookie and the user agent.
	 * @return a map containing a list of headers for this request
	 */
	protected Map<String,String> getHeaders() {
		Map<String,String> map = new HashMap<>();
		// The session id is sent unchanged as the whole Cookie header.
		map.put("Cookie", service.getSessionId());
		map.put("User-Agent", getDashBoardInfo());		
		return map;
	}
	
	private static String getDashBoardInfo() {
		if (dbInfo == null) {
			String build = System.getProperty("DashBoard.build");
			String os = System.getProperty("os.name");
			String version = "";
			
			if(build != null) {
				// The version is the second whitespace token, e.g. "x 1.2 y" gives "1.2". With no
				// property or fewer than two tokens it stays empty.
				String[] strs = build.split("\\s+");
				if(strs != null && strs.length > 1) {
					version = strs[1]; //the second token is the version
				}
			}

			// e.g. "DashBoard 1.2 - Linux".
			dbInfo = "DashBoard " + version + " - " + os; 
		}
		return dbInfo;
	}

	/**
	 * This returns the {@link RPMService}.  Extending classes may want access to this to handle later getting
	 * the session id.
	 * @return the RPM service.
	 */
	protected RPMService getRPMService() {
		return service;
	}
}
