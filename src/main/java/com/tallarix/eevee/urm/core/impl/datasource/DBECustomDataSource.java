/*
 * Supplies the DBE permission source and user source to the URM framework. Each call builds a new
 * instance with a new request factory and parser.
 */
package com.tallarix.eevee.urm.core.impl.datasource;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.eevee.urm.core.impl.rwpservice.PermissionPropertyParser;
import com.tallarix.urm.core.util.ICustomDataSourceProvider;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IUserSource;

public class DBECustomDataSource implements ICustomDataSourceProvider {

    @Override
    public IPermissionSource createPermSource() {
        return new DBEPermissionSource(new PermissionSourceRequestFactory(), new PermissionPropertyParser());
    }

    @Override
    public IUserSource createUserSource(IPermissionSource permSource) {
        return new DBEUserSource(permSource, new UserSourceRequestFactory());
    }

    /**
     * Reports every settings change as accepted without reading newSettings.
     */
    @Override
    public boolean updateConnectionSettings(ConnectionSettings newSettings) {
        return true;
    }

}
