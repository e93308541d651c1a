/*
 * Starts and stops the bundle's RPMService and keeps it in step with the permissions framework. On
 * start it publishes the service and registers this activator as a user listener and as a
 * permissions-service consumer. The framework then calls back userChanged and
 * setPermissionsService/unsetPermissionsService. A change of user logs the old user out of the
 * active web session, unless that user is the service's default holder. A new permissions service
 * hands the web service its session key and base URL.
 */
package com.tallarix.eevee.urm.core.impl;

import com.tallarix.eevee.urm.core.impl.constants.DBEUrmConst;
import com.tallarix.eevee.urm.core.impl.rwpservice.IWebServiceResponse;
import com.tallarix.eevee.urm.core.impl.rwpservice.RPMService;
import com.tallarix.eevee.urm.core.impl.rwpservice.requests.LogoutRequest;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class DBEUrmCoreImplActivator extends Plugin implements IUserListener,
        IPermissionsServiceConsumer{

    public static final String PLUGIN_ID = "com.tallarix.eevee.urm.core.impl"; //$NON-NLS-1$
    /**
     * Set in start and cleared in stop, so getDefault returns null outside that window.
     */
    private static DBEUrmCoreImplActivator plugin;

    /**
     * Held atomically so unsetPermissionsService can clear it only if it still holds the service
     * being removed.
     */
    private AtomicReference<IPermissionsService> permissionsService = new AtomicReference<IPermissionsService>();
    private ServiceRegistration webserviceRegistration = null;
    private ServiceRegistration userListenerRegistration = null;
    private ServiceRegistration permissionsListenerRegistration = null;

    private RPMService webservice;
    /**
     * Null until userChanged first sees a non-null user; after that it always names the user whose
     * session the web service holds.
     */
    private IUser currentUser;

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static DBEUrmCoreImplActivator getDefault() {
        return plugin;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // Published before super.start so code running during startup can already reach the
        // instance through getDefault.
        plugin = this;
        super.start(context);
        //Create and Register the webservice
        webservice = new RPMService();
        // The service must exist before the listener registrations below, because their callbacks
        // use it straight away.
        webserviceRegistration = context.registerService(RPMService.class.getName(), webservice, null);
        
        userListenerRegistration = context.registerService(new String[]{IUserListener.class.getName(), IUserListener.class.getName()} , this ,null);
        permissionsListenerRegistration = context.registerService(IPermissionsServiceConsumer.class.getName(), this ,null);
        // The heartbeat starts only after every registration is in place.
        webservice.initializeHeartbeat();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Destroyed first, so no heartbeat or request runs while the registrations are being
        // withdrawn.
        webservice.destroy();
        webservice = null;

        if(webserviceRegistration != null) {
            webserviceRegistration.unregister();
            webserviceRegistration = null;
        }

        if(userListenerRegistration != null) {
            userListenerRegistration.unregister();
            userListenerRegistration = null;
        }
        if(permissionsListenerRegistration != null) {
            permissionsListenerRegistration.unregister();
            permissionsListenerRegistration = null;
        }

        plugin = null;
        super.stop(null);
    }

    @Override
    public void userChanged(IPermissionsService service, IUser newUser) {
        // The first non-null user is adopted without a logout, since no earlier session belongs to
        // anyone; a null user before that is ignored.
        if(this.currentUser == null) {
            if(newUser != null) {
                this.currentUser = newUser;
            }
        } else {
            // Any different user, including null, goes through switchUser; equals(null) is false,
            // so a null newUser sets currentUser back to null.
            if(! this.currentUser.equals(newUser)) {
                switchUser(service, newUser);
            }
        }
    }

    /**
     * Logs out of the current user, unless it is the default user, and switches to new user.
     */
    private void switchUser(IPermissionsService service, IUser newUser) {
        // Reads currentUser, so it relies on userChanged calling it only when currentUser is
        // non-null.
        String currentHolder = this.currentUser.getHolderID();
        String defaultHolder = service.getDefaultUser().getHolderID();
        // Example: current holder "admin" and default holder "admin" skip the logout, and only the
        // stored user is replaced.
        if(!currentHolder.equals(defaultHolder)) {
            executeLogout();
        }

        this.currentUser = newUser;
    }

    private void executeLogout() {
        // Without an active session there is nothing to end, so no request is sent.
        if(webservice.getActiveSession()==null)
            return;

        LogoutRequest logout = new LogoutRequest();
        IWebServiceResponse<Object> response = webservice.executeRequest(logout);
        // On failure the logged-in flag is left as it was.
        if(response.success()){
            webservice.setLoggedIn(false);
        }
    }

    @Override
    public void setPermissionsService(IPermissionsService service) {
        this.permissionsService.set(service);
        // The URL is updated only when the active source of a multi-source service is a
        // CSDataSourceProvider; otherwise the service is stored and the web service keeps its
        // previous URL.
        if(service instanceof IMultipleSourceService) {
            IDataSourceProvider datasource = ((IMultipleSourceService) service).getActiveSource();
            if((datasource != null) && (datasource instanceof CSDataSourceProvider)) {
                CSDataSourceProvider provider = (CSDataSourceProvider) datasource;
                // The session key comes from the connection settings under DBEUrmConst.SESSION_KEY
                // and is passed together with the provider's base URL.
                String sessionKey = provider.getConnectionSettings().getSetting(DBEUrmConst.SESSION_KEY);
                webservice.setBaseUrl(sessionKey, provider.getBaseURL());
            }
        }
    }

    @Override
    public void unsetPermissionsService(IPermissionsService service) {
        // compareAndSet keeps a late unset of an older service from clearing a newer one that has
        // already been set, and from clearing that one's URL.
        // The webservice may already be null if stop ran first.
        if(this.permissionsService.compareAndSet(service, null) && webservice != null) {
            webservice.setBaseUrl(null, null);
        }
    }

    /**
     * Returns the most recently set service, or null after it is unset or before any is set.
     */
    public IPermissionsService getPermissionService() {
        return this.permissionsService.get();
    }
}
