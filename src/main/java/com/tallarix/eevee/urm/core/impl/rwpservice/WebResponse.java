/*
 * Pairs a success flag with a payload. For a failed response whose payload is a LinkedHashMap, the
 * constructor pulls the messages array and response code out of that map. Readers get the message
 * count, single messages, a comma-joined string or the code. When no messages were found these
 * give zero or empty strings, and an out-of-range index also gives an empty string.
 */
package com.tallarix.eevee.urm.core.impl.rwpservice;

import java.util.Arrays;
import java.util.LinkedHashMap;

public class WebResponse<T> implements IWebServiceResponse<T> {
	private final boolean success;
	private final T payload;
	private Object[] messages;
	/**
	 * Stays 200 unless a failed response's map supplies a code, so successful responses always
	 * report 200.
	 */
	private int responseCode = 200;
	
	public WebResponse(boolean success, T payload) {
		this.success = success;
		this.payload = payload;
		if(!success && payload instanceof LinkedHashMap) {
			LinkedHashMap<String, Object> errorPayLoad =  (LinkedHashMap) payload;
			if(errorPayLoad != null) {
				if(errorPayLoad.containsKey(MESSAGES))
					this.messages = (Object[]) errorPayLoad.get(MESSAGES);
				if(errorPayLoad.containsKey(RESPONSE_CODE))
					this.responseCode =  (Integer) errorPayLoad.get(RESPONSE_CODE);
			}
		}
	}

	@Override
	public boolean success() {
		return success;
	}

	@Override
	public T getPayLoad() {
		return payload;
	}
	
	@Override
	public int getMessageCount() {
		return messages == null ? 0 : messages.length;
	}
	
	@Override
	public String getMessageAt(int index) {
		if(messages != null && index >= 0 && index < getMessageCount()) {
			return (String) messages[index];
		}
		return "";
	}
	
	@Override
	public String getAllMessages() {
		if(messages != null){			
			String[] allMessages = Arrays.stream(messages).toArray(String[]::new);
			return String.join(", ", allMessages);
		}
		return "";
	}

	@Override
	public int getResponseCode() {
		return this.responseCode;
	}
}
