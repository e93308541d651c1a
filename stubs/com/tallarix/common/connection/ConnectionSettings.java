package com.tallarix.common.connection;

import java.util.Map;

/** Stand-in for the host's common library: the settings of one connection, by name. */
public class ConnectionSettings {
    private final Map<String, String> settings;

    public ConnectionSettings(Map<String, String> settings) {
        this.settings = settings;
    }

    public String getSetting(String name) {
        return settings.get(name);
    }
}
