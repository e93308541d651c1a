package com.tallarix.eevee.urm.core.impl.rwpservice;

import com.tallarix.eevee.urm.core.impl.DBEUrmCoreImplActivator;
import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.datasource.DBEPermissionSource;
import com.tallarix.eevee.urm.core.impl.datasource.DBEUserSource;
import com.tallarix.eevee.urm.core.impl.rwpservice.encryption.EncryptionHelper;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.KeepAliveRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.KeyExchangeRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.VerifyUserPermissionsRequest;
import com.tallarix.eevee.urm.core.impl.rwpservice.session.DBESession;
import com.tallarix.eevee.urm.core.impl.userprofile.DBEUser;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.rice.internal.URMActivator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyAgreement;

import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NOTE: All exception handling should be happening where {@link #executeRequest(RPMRequest)}
 * is called.  Don't do any special handling for specific URL requests in here.  Leave that 
 * up to the actual individual {@link RPMRequest} classes.
 * 
 *
 */
public class RPMService {
	private static final Logger logger = LoggerFactory.getLogger(RPMService.class);
	/**
	 * Belongs to this instance: destroy() ends only this service's heartbeat loop, and a service
	 * made by a later start beats again.
	 */
	private volatile boolean heartBeatRunning = true;
	private Thread keepalive;
	// Read by the heartbeat thread while the host's threads change them.
	private volatile DBESession activeSession;
	private volatile boolean loggedIn;
	private Map <String, DBESession> sessions;
	private DefaultPermissionsService dps;


	public RPMService() {
		activeSession = null;
		loggedIn = false;
		sessions = Collections.synchronizedMap(new HashMap<String, DBESession>());
	}

	
	/**
	 * The URL value is not stored. A non-null URL makes the session saved by connectServer for
	 * nodeId active, or null for an unknown node, and clears the logged-in flag.
	 */
	public void setBaseUrl(String nodeId, String baseUrl) {
		if (baseUrl != null) //connect
		{
			DBESession session = sessions.get(nodeId);
			activeSession = session;
			loggedIn = false;
		} else {
			activeSession = null;
		}
	}

	public String getBaseUrl() {
		if ( activeSession == null ) {
			// With no active session, try to pick one from the active data source first.
			resetBaseUrl();	
		}
		return (activeSession == null)?null:activeSession.getBaseUrl();
	}
	
	public void setSessionId(String nodeId, String sessionId) {
		// Cookie attributes from ";Path" on are cut off, e.g. "id=abc;Path=/" becomes "id=abc".
		sessionId = fixSession(sessionId);
		DBESession session = sessions.get(nodeId);
		// Unknown nodes are ignored.
		if (session == null) return;
		session.setSession(sessionId);
		String baseUrl = session.getBaseUrl();
		
		//Only force new key generation if updating session for active node/server
		if (baseUrl.equals(getBaseUrl())) {
			session.setKeyExchangedTime(null);
		}
	}
	
	private String fixSession(String sessionId) {
		int index = sessionId.indexOf(";Path");
		
		// The match is case sensitive. Ids without ";Path" are returned unchanged.
		if (index != -1) {
			sessionId = sessionId.substring(0, index);
		}
		return sessionId;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public String getSessionId(String nodeId) {
		DBESession session = sessions.get(nodeId);
		if(session!=null) {
			return session.getSessionId();
		} else {
			return null;
		}
	}

	public String getSessionIdByBaseUrl(String baseUrl) {
		Set<String> nodeIds = sessions.keySet();
		// The first matching node wins, so HashMap order decides when several nodes share a URL.
		for (String nodeId : nodeIds) {
			DBESession session = sessions.get(nodeId);
			if ( (session!=null) && (session.getBaseUrl().equals(baseUrl))) {
				return getSessionId(nodeId);
			}
		}
		return null;
	}
	
	public DBESession getActiveSession(){
		return activeSession;
	}
	
	public String getSessionId() {
		if(activeSession != null) {
			return activeSession.getSessionId();
		} else {
			return null;
		}
	}
	
	public void destroy() {
		synchronized (this) {
			heartBeatRunning = false;
			activeSession = null;
			loggedIn = false;
			dps = null;
			keepalive = null;
		}
	}
	
	/**
	 * Creates the background daemon thread that runs the heart beat service for the dashboard.
	 * Until the service is destroyed, the thread repeatedly:
	 *     1) Runs the heart beat requests, if the conditions in checkHeartbeatConditions are met
	 *        (service active, source online, active user and base URL present);
	 *     2) Sleeps for 15 seconds.
	 */
	public void initializeHeartbeat(){
		// Each pass runs the requests, then sleeps 15 s. A pass that throws is logged and the next
		// one still runs. An interrupt only cuts the sleep short, and destroy() takes effect once
		// the current pass ends.
		keepalive = new Thread(() -> {
			while (heartBeatRunning) {
				try {
					try {
						executeHeartbeatReqs();
					} catch (RuntimeException e) {
						logger.error("Heartbeat pass failed", e);
					}
					Thread.sleep(15 * 1000);
				} catch (InterruptedException e) {
					logger.info("Thread sleep interrupted");
				}
			}
		});
		// Daemon, so the heartbeat never keeps the JVM alive.
		keepalive.setDaemon(true);
		keepalive.start();
	}
	
	/**
	 * This method handles the necessary RPM requests to run the heart beat, 
	 * it also contains refresh methods to update permissions from the data collector
	 */
	private void executeHeartbeatReqs() {
		if (URMActivator.getDefault() == null)
		{
			return;
		}
		// Refetched each pass, so it follows the currently registered permissions service.
		dps = (DefaultPermissionsService) URMActivator.getDefault().getPermissionsService();
		// True means a condition failed and this pass is skipped.
		if(checkHeartbeatConditions())
		{
			return;
		}
		
		// Runs before the other requests so they find a current secret key.
		doEncryptionHandshake();

		if (loggedIn)
		{
			executeKeepAliveReq();
		}	
		
		//will run whenever we are accessing permissions from collector data services
		verifyPermissions();
	}

	
	/**
	 * Conditions that have to be met to run KeepAlive
	 * @return true - If a condition is not met it will stop execution of code
	 * false - every condition is met
	 */
	private boolean checkHeartbeatConditions() {
		// getActiveSource() is called unchecked, so it must be non-null while the service is
		// active. getBaseUrl() may select a new active session as a side effect.
		if (dps == null || !dps.isServiceActive() 
				|| dps.getActiveSource().getOnlineStatus() != IDataSourceProvider.OnlineStatus.ONLINE 
				|| dps.getActiveUser() == null
				|| getBaseUrl() == null) {
			return true;
		}
		return false;
	}

	/**
	 * Executes the {@link KeepAliveRequest} and processes the result.
	 */
	private void executeKeepAliveReq() {
		KeepAliveRequest keepAlive = new KeepAliveRequest();
		// Any unsuccessful keep-alive signs the user out.
		if(!executeRequest(keepAlive).success()){
			signOut();
		}	
	}

	/**
	 * Runs the verify request for the active user and signs out or refreshes permissions depending on the result
	 */
	private void verifyPermissions() {
		VerifyUserPermissionsRequest verifyUser = new VerifyUserPermissionsRequest(dps.getActiveUser().getHolderID());
		IWebServiceResponse<Map<String, Boolean>> resp = executeRequest(verifyUser);
		Map<String, Boolean> payload = resp.getPayLoad();
		// A failed or empty response leaves the user and permissions untouched.
		if( payload == null || !resp.success() )
		{
			return;
		}
		if (!verifyUser(payload)) {
			signOut();
			return;
		}
		if (refreshData(payload)){
			refreshUserPermissions();
		}		
	}
	
	/**
	 * Checks if user is still valid or not
	 * @param payload - the payload received from RPM
	 * @return true- valid user 
	 *          false - not valid user
	 */
	private boolean verifyUser(Map<String, Boolean> payload) {
		Boolean validUser = payload.get("userExists");  //will only change to false if the user has been removed server side
		// A missing "userExists" counts as valid, and the default user is never signed out here.
		if (validUser != null && validUser == false && !dps.isDefaultUser())
		{
			return false;
		}
		return true;
		
	}

	/**
	 * checks if any change has been made to the server and if we need to refresh data
	 * @param payload - the payload received from RPM
	 * @return true- refresh data, 
	 *          false - no need to refresh data
	 */
	private boolean refreshData(Map<String, Boolean> payload){
		// defaultSettingChange runs first and updates the local setting as a side effect. When it
		// reports a change, "rolesChanged" is not read.
		if (defaultSettingChange(payload) || roleUpdate(payload))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * compares local default setting with the remote default setting and changes the local default setting to whatever the remote is
	 * @return true- change has been made, 
	 *          false - no change was made
	 */
	private boolean defaultSettingChange(Map<String, Boolean> payload) {
		// "defaultPermissionSetting" must be present; unboxing a missing value throws
		// NullPointerException.
		boolean rpmValue = payload.get("defaultPermissionSetting");
		dps = (DefaultPermissionsService) URMActivator.getDefault().getPermissionsService();
		DBEUser user = (DBEUser)dps.getActiveUser();
		DBEPermissionSource ps = (DBEPermissionSource)user.getPermissionSource();
		if (rpmValue != ps.isAllowByDefault())
		{
			ps.setAllowedByDefault(rpmValue);
			return true;
		}
		return false;
	}

	/**
	 * Reads whether RPM reports that the roles have changed
	 * @return true - there is a difference, 
	 *          false - no difference
	 */
	private boolean roleUpdate(Map<String, Boolean> payload) {
		// "rolesChanged" must be present for the same unboxing reason.
		return payload.get("rolesChanged");
	}

	/**
	 * Adds a connected server to the sessions list, replacing any existing session for the node.
	 * @param nodeId - a UUID for the server
	 * @param baseUrl - the connected server's base URL
	 */
	public void connectServer(String nodeId, String baseUrl) {
		// Always a new session, so any earlier session id and key for the node are dropped.
		sessions.put(nodeId, new DBESession(baseUrl));
	}
	
	/**
	 * Removes a disconnected server from the sessions list, based on nodeId.
	 * @param nodeId - a UUID for the server
	 */
	public void disconnectServer(String nodeId) {
		sessions.remove(nodeId);
	}
	
	/**
	 * Updates a connected server baseURL in the sessions list based on the nodeId.
	 * @param nodeId - a UUID for the server
	 * @param newBaseUrl - the new baseURL of the given server
	 */
	public void updateBaseUrlForServer(String nodeId, String newBaseUrl) {
		DBESession session = sessions.get(nodeId);
		
		if (session != null) {
			//If conn is to be updated, then a new key exchange is needed
			session.setKeyExchangedTime(null);
			session.setBaseUrl(newBaseUrl);
		}
	}
	
	/**
	 * This method does a key exchange with RPM for you, which we need so we can encrypt anything sent up.
	 * A local public key is sent with a GUID in a {@link KeyExchangeRequest}; on success the key returned by
	 * RPM is combined with the local {@link KeyAgreement} to generate the shared secret key, which is stored
	 * on the active session together with the exchange time.
	 */
	protected void doEncryptionHandshake() {
		if(needToRefreshKey()) {
			try{
				
				activeSession.refresh();
				KeyAgreement keyAgreement = EncryptionHelper.getKeyAgreement();
				String publicKey = EncryptionHelper.getPublicKey(keyAgreement);
				String guid = EncryptionHelper.getGuid();

				KeyExchangeRequest keyExchange = new KeyExchangeRequest(publicKey, guid);				
				IWebServiceResponse<String> response = executeRequest(keyExchange);
				
				// On failure the stored time stays unset or expired, so needToRefreshKey keeps
				// returning true and the exchange is retried on the next call.
				if(response.success()) {
					Long keyExchangedTime = System.currentTimeMillis(); //We need to record the exchanged time so we know when it's time to refresh keys
					String rpmKey = response.getPayLoad();
					String secretKey = EncryptionHelper.generateSecretkey(rpmKey, keyAgreement);
					activeSession.setSecretKey(secretKey);
					// Recorded only once the key is set, so a failed key generation is retried.
					activeSession.setKeyExchangedTime(keyExchangedTime);   
				}
				
			} catch(Exception e) {
				logger.error("Key exchange with RPM failed", e);
			}
		}
	}
	/**
	 * This method signs out of the session you are in if in fact you are logged out externally or a user has been removed from 
	 * the data collector services
	 */
	private void signOut() {
		// With no permission service registered, only the local flag is cleared.
		if ((DBEUrmCoreImplActivator.getDefault().getPermissionService() != null))
		{
			DBEUrmCoreImplActivator.getDefault().getPermissionService().signOut(true);
		}	
		loggedIn = false;
		
	}

	/**
	 * Assuming changes have been made, this reloads the active user with its roles, or refreshes the listener permissions for the default user
	 */	
	private void refreshUserPermissions() {
		
		DBEUser user = (DBEUser)dps.getActiveUser();
		DBEUserSource userSource = (DBEUserSource) dps.getUserSource();
			// Named users are reloaded with their roles. The default user, or a missing user
			// source, only refreshes listener permissions.
			if (userSource != null && !dps.isDefaultUser()) {
				// The holder id must parse as an int.
				Integer id = Integer.valueOf(user.getHolderID());
					IUser updateUser;
					try {
						updateUser = userSource.getUserWithRoles(id);
						// A failed lookup gives null, and the user stays active rather than none.
						if (updateUser != null)
							dps.setActiveUser(updateUser);
					} catch (Exception e) {
						e.printStackTrace();
					}				
			} else {
				dps.refreshListnerPermissions();
			}		
	}
	/**
	 * This method is called as a helper method to assist in determining when a new key exchange is needed. We do this every 60 
	 * minutes
	 * @return true: no key yet or 60 minutes has passed, a reload of key is needed
	 *         false: no reload is needed
	 */
	private boolean needToRefreshKey() {
		// Without an active session there is nothing to exchange keys for.
		if (activeSession == null) {
			return false;
		}
		Long keyExchangedTime = activeSession.getKeyExchangedTime();
		if(keyExchangedTime == null) {
			return true;
		}
		long currentTime = System.currentTimeMillis();
		// Minutes are truncated, e.g. 59 min 59 s counts as 59 and no refresh is due; 60 min 0 s
		// triggers one.
		long timeSinceLastKeyExchange = TimeUnit.MILLISECONDS.toMinutes(currentTime - keyExchangedTime);
		if(timeSinceLastKeyExchange >= 60) {
			return true;
		}
		return false;
	}
	

	/**
	 * This is used in multi mode where we need to jump back and forth between connected servers
	 */
	private void resetBaseUrl(){
		if (dps == null){
			return;
		}
		IDataSourceProvider datasource = dps.getActiveSource();
	
		if ( datasource!=null && 
			 datasource instanceof CSDataSourceProvider ) {
		
			CSDataSourceProvider provider = (CSDataSourceProvider)datasource;
		
			// The "session-key" setting serves as the node id, so it must match the id given to
			// connectServer.
			String sessionKey = provider.getConnectionSettings().getSetting(DBEUrmConst.SESSION_KEY);
		
			setBaseUrl( sessionKey, provider.getBaseURL() );
		}
	}
	
	/**
	 * Executes the given rpmRequest and returns the result
	 * @param rpmRequest - the request to execute
	 * @return - the result, or null if there is no base URL
	 */
    public <T> IWebServiceResponse<T> executeRequest (RPMRequest rpmRequest) {
		// getBaseUrl() here may switch the active session before the request runs.
		if (getBaseUrl() != null) {
			return rpmRequest.execute(this);
		} else {
			return null;
		}
    }
    
    /**
     * This method returns this instance of the web service.  Helps down stream classes get service data
     * without having to re-declare it.
     * @return the current instance of {@link RPMService}
     */
    public static RPMService getWebService() {
		RPMService refService = null;
		// Looks up the instance in the OSGi service registry; returns null when none is
		// registered.
		ServiceReference ref = DBEUrmCoreImplActivator.getDefault().getBundle().getBundleContext().getServiceReference(RPMService.class.getName());

		if(ref!=null){
			refService = (RPMService)DBEUrmCoreImplActivator.getDefault().getBundle().getBundleContext().getService(ref);
			// The instance stays registered, so its use is released at once and not counted per call.
			DBEUrmCoreImplActivator.getDefault().getBundle().getBundleContext().ungetService(ref);
		}
		return refService;
	}
	
	public static boolean isServiceReady() {	
		// Ready means a registered service whose getBaseUrl() resolves, which may also select an
		// active session.
		if (getWebService() != null && getWebService().getBaseUrl() != null) {
			return true;
		} else {
			return false;
		}
	}

}
