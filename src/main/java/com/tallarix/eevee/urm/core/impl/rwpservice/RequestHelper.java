/*
 * Sends HTTP requests over HttpURLConnection and turns every outcome into a JSON string: the
 * response body on status 200, otherwise a small error object with a response code. doHttpRequest
 * opens the connection and copies the caller's headers. For POST it also writes the parameters as
 * a form-encoded or JSON body, then reads the status. The static parseResults turns such a string
 * into a WebResponse. The error strings built here carry status error, so parseResults reports
 * them as unsuccessful.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice;

import com.tallarix.common.util.json.JsonParserUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHelper {
	private static Logger logger = LoggerFactory.getLogger(RequestHelper.class);
	/**
	 * Both timeouts are in milliseconds (10 seconds) and are set only inside doPost.
	 */
	public static final int HTTP_CONNECT_TIMEOUT = 10000;
	public static final int HTTP_READ_TIMEOUT =  10000;
	
    public String doHttpRequest(String address, String reqMethod,Map<String, String> headers, Map<String, Object> params) {
       return doHttpRequest(address, reqMethod, headers, params, false);
    }
	
	public String doHttpRequest(String address, String reqMethod,Map<String, String> headers, Map<String, Object> params,boolean isJson) {
		try {
			HttpURLConnection connection = createConnection(address);
			connection.setRequestMethod(reqMethod);
			setHeaders(headers, connection);
			// Any method other than POST (matched case-insensitively) sends no body; params are
			// ignored and only the URL is logged.
			if(reqMethod.equalsIgnoreCase("POST")) {
				doPost(params, isJson, connection);
			} else {
				logWebRequest(connection.getURL().toString());				
			}
			// getResponseCode sends the request and waits for the reply. Any status but 200,
			// including other 2xx codes, yields the error JSON; for example, 404 gives
			// {"responseCode":404, "status":"error"}.
			int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				return getConnectionResult(connection);
			}
			
			return getResponseCodeAsJsonString(responseCode);
		}  catch (IOException e) {
			return getTimeOutResponseString();
		} catch (Exception e) {
			logger.error("DBE server request error: " + address);
			return getGeneralExceptionResponseString();
		}
	}

	private void setHeaders(Map<String, String> headers, HttpURLConnection connection) {
		// headers must not be null; a later entry replaces an earlier value for the same header
		// name.
		for(String header: headers.keySet()) {
			connection.setRequestProperty(header, headers.get(header));
		}
	}
	
	protected void doPost(Map<String, Object> params, boolean isJson, HttpURLConnection connection)
			throws Exception, IOException, UnsupportedEncodingException {
		// Content type and timeouts are set even when params is null or empty; then no body is
		// written and nothing is logged.
		setContentType(isJson, connection);
		connection.setRequestProperty("charset", "utf-8");
		connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
		connection.setReadTimeout(HTTP_READ_TIMEOUT);
		if(params != null && params.size() > 0) {
			String paramString = isJson?getParamsAsJson(params):getParamsAsQueryString(params);	
			// Content-Length counts UTF-8 bytes, not characters, so "é" adds two.
			byte[] postBytes = paramString.getBytes("UTF-8");
			connection.setRequestProperty("Content-Length", String.valueOf(postBytes.length));
			connection.setDoOutput(true);
			connection.getOutputStream().write(postBytes);
			String urlString = connection.getURL().toString();
			urlString = isJson?urlString:urlString+"?" + paramString;
			logWebRequest(urlString);
		}
	}

	private void setContentType(boolean isJson, HttpURLConnection connection) {
		if(isJson) {
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
		}else 
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	}
	
	protected HttpURLConnection createConnection(String address) throws Exception {
		URL url = new URL(address);
		return (HttpURLConnection) url.openConnection();
	}
	
	private String getConnectionResult(HttpURLConnection connection) throws UnsupportedEncodingException, IOException {
		// readLine drops line terminators, so a multi-line body comes back joined without
		// newlines.
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		StringBuffer resBuffer = new StringBuffer();
		String line;
		while ((line = in.readLine()) != null) {
			resBuffer.append(line);
		}
		in.close();
		return resBuffer.toString();
	}
	
	private String getParamsAsQueryString(Map<String, Object> params)
			throws Exception {
		// Keys go in raw and only values are URL-encoded, in map iteration order; {a:"x y",
		// b:null} becomes a=x+y&b=.
		String paramString = "";
		Iterator<String> itr = params.keySet().iterator();
		while (itr.hasNext()) {
			String param = itr.next();
			paramString += param + "=" + URLEncoder.encode((params.get(param) == null) ? "" : params.get(param).toString(), "UTF-8");
			paramString += itr.hasNext() ? "&" : "";
		}
		return paramString;
	}
	
	private String getParamsAsJson(Map<String, Object> params) {
		String paramString = "{";
		Iterator<String> itr = params.keySet().iterator();
		while (itr.hasNext()) {
			String param = itr.next();
			// Every value becomes a JSON string via String.valueOf, so 5 gives "5" and null gives
			// "null". The map must be non-empty for the closing brace, which doPost ensures.
			paramString += "\"" + escapeJson(param) + "\":\"" + escapeJson(String.valueOf(params.get(param)))+ "\"";
			paramString += itr.hasNext() ? ", " : "}";
		}
		return paramString;
 	}

	// Escapes backslashes and quotes so values stay inside their JSON string
	private static String escapeJson(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	protected void logWebRequest(String reqUrl) {
		logger.debug("Request sent - " + reqUrl);
	}
	
	public static String getResponseCodeAsJsonString(int responseCode) {
		return "{\"responseCode\":" + responseCode + ", \"status\":\"error\"}";
	}

	public static String getTimeOutResponseString() {
		return "{\"responseCode\":408, \"status\":\"error\", \"messages\":[\"The connection to Ross Platform Manager was lost and no response was received.\"]}";
	}

	public static String getGeneralExceptionResponseString() {
		return "{\"responseCode\":400, \"status\":\"error\", \"messages\":[\"There was a problem doing this request.\"]}";
	}

	private static void logWebResponse(String response) {
		logger.debug("Response received - " + response);
	}
	
	/**
	 * A null result gives an unsuccessful response with a null payload. Otherwise the result must
	 * be a JSON object with a status field. On failure the whole map is kept only if it has
	 * messages or a response code, so WebResponse can read them.
	 */
	public static <T> IWebServiceResponse<T> parseResults(String result) {
		logWebResponse(result);
		boolean success = false;
		T resultObj = null;
		if (result != null) {
			Map<String, Object> payload = JsonParserUtils.getDefault().jsonToMap(result);
			String status = payload.get("status").toString();
			success = status.equalsIgnoreCase("success");
			if (success) {
				resultObj = (T) payload.get("object");
			} else {
				if(payload.containsKey(IWebServiceResponse.MESSAGES) || payload.containsKey(IWebServiceResponse.RESPONSE_CODE))
					resultObj = (T) payload;
			}
		}
		return  new WebResponse<>(success, resultObj);
	}
}
