package com.tallarix.urm.core.impl.datasource;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.urm.core.util.IDataSourceProvider;

/** Stand-in for the host's URM framework: a data source on a server, with its URL and connection settings. */
public class CSDataSourceProvider implements IDataSourceProvider {
    private final String baseURL;
    private final ConnectionSettings connectionSettings;

    public CSDataSourceProvider(String baseURL, ConnectionSettings connectionSettings) {
        this.baseURL = baseURL;
        this.connectionSettings = connectionSettings;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }

    @Override
    public OnlineStatus getOnlineStatus() {
        return OnlineStatus.ONLINE;
    }
}
