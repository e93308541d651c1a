package com.tallarix.urm.core.util;

import com.tallarix.common.connection.ConnectionSettings;

/** Stand-in for the host's URM framework: a plug-in that makes the permission and user sources. */
public interface ICustomDataSourceProvider {
    IPermissionSource createPermSource();

    IUserSource createUserSource(IPermissionSource permSource);

    boolean updateConnectionSettings(ConnectionSettings newSettings);
}
