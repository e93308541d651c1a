package com.tallarix.eevee.urm.core.impl.rwpservice.session;

/**
 * 
 * This class represents the state of a client's session: the base URL,
 * the session id, the secret key and the time the key was exchanged.
 * 
 */
public class DBESession {

	/** The session key name.*/
	public static final String SESSION_KEY = "session-key";
	
	/**
	 * The base URL of the server.
	 * */
	private String baseUrl;

	/**
	 * The session id of this session.
	 */
	private String sessionId;

	/**
	 * The secret key of this session; cleared by {@link #refresh()}.
	 */
	private String secretKey;

	/**
	 * The time the secret key was exchanged.
	 */
	private Long timeExchanged;

	/**
	 * 
	 * Map the session with the given address.
	 * 
	 * @param baseUrl
	 */
	public DBESession(final String baseUrl) {
		// The session id, secret key and exchange time stay null until their setters are called.
		this.baseUrl = baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSession(final String session) {
		this.sessionId = session;
	}

	public Long getKeyExchangedTime() {
		return timeExchanged;
	}

	public void setBaseUrl(final String url) {
		this.baseUrl = url;
	}

	public void setKeyExchangedTime(final Long time) {
		this.timeExchanged = time;
	}

	public String getSecretKey() {
		return this.secretKey;
	}

	public void setSecretKey(final String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * Refresh the secret key associated with this session.
	 * */
	public void refresh() {
		// Only the secret key is cleared. The session id, base URL and exchange time keep their
		// values.
		secretKey = null;
	}

}
