package com.tallarix.urm.rice.internal;

import com.tallarix.urm.core.permission.IPermissionsService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Stand-in for the host's URM framework: the URM bundle's activator, which holds the host's permissions service. */
public class URMActivator implements BundleActivator {
    private static URMActivator plugin;
    private final IPermissionsService permissionsService;

    public URMActivator(IPermissionsService permissionsService) {
        this.permissionsService = permissionsService;
    }

    public static URMActivator getDefault() {
        return plugin;
    }

    public IPermissionsService getPermissionsService() {
        return permissionsService;
    }

    @Override
    public void start(BundleContext context) {
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) {
        plugin = null;
    }
}
