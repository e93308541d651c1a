package com.tallarix.urm.core.util;

/** Stand-in for the host's URM framework: a data source the host can connect to. */
public interface IDataSourceProvider {
    enum OnlineStatus { ONLINE, OFFLINE }

    OnlineStatus getOnlineStatus();
}
