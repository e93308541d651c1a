package com.tallarix.urm.core.impl.service;

import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.core.util.permobj.UserWithPermSource;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Stand-in for the host's URM framework: the permissions service over one active data source. It
 * keeps the default and the active user and tells the registered listeners when the user changes.
 */
public class DefaultPermissionsService implements IPermissionsService, IMultipleSourceService {
    private static final String DEFAULT_USER_ID = "@default";

    private final BundleContext context;
    private final IDataSourceProvider activeSource;
    private final IPermissionSource permissionSource;
    private final IUserSource userSource;
    private boolean serviceActive;
    private IUser defaultUser;
    private IUser activeUser;

    public DefaultPermissionsService(BundleContext context, IDataSourceProvider activeSource,
            IPermissionSource permissionSource, IUserSource userSource) {
        this.context = context;
        this.activeSource = activeSource;
        this.permissionSource = permissionSource;
        this.userSource = userSource;
    }

    /**
     * Hands this service to every registered consumer, reads the server's default policy and makes
     * the default user the active one.
     */
    public void activate() {
        for (IPermissionsServiceConsumer consumer : services(IPermissionsServiceConsumer.class)) {
            consumer.setPermissionsService(this);
        }
        permissionSource.getServerDefaultPermission();
        serviceActive = true;
        createDefaultUser();
        setActiveUser(defaultUser);
    }

    private void createDefaultUser() {
        IUser user = userSource.createDefaultUser(permissionSource);
        ((UserWithPermSource) user).setHolderID(DEFAULT_USER_ID);
        defaultUser = user;
    }

    private <T> List<T> services(Class<T> type) {
        List<T> services = new ArrayList<>();
        try {
            for (ServiceReference<T> reference : context.getServiceReferences(type, null)) {
                services.add(context.getService(reference));
            }
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException(e);
        }
        return services;
    }

    public boolean isServiceActive() {
        return serviceActive;
    }

    @Override
    public IDataSourceProvider getActiveSource() {
        return activeSource;
    }

    public IUserSource getUserSource() {
        return userSource;
    }

    public IUser getActiveUser() {
        return activeUser;
    }

    public boolean isDefaultUser() {
        return defaultUser.equals(activeUser);
    }

    public void setActiveUser(IUser user) {
        activeUser = user;
        for (IUserListener listener : services(IUserListener.class)) {
            listener.userChanged(this, user);
        }
    }

    @Override
    public IUser getDefaultUser() {
        return defaultUser;
    }

    @Override
    public void signOut(boolean force) {
        setActiveUser(defaultUser);
    }

    /** Reads the default user's permissions again, by making it anew. */
    public void refreshListnerPermissions() {
        boolean wasActive = isDefaultUser();
        createDefaultUser();
        if (wasActive) {
            activeUser = defaultUser;
        }
    }
}
