/*
 * Translates permissions between local names and remote "Device." names, and between remote state
 * numbers and grant, deny or inherit words. In remote states, 3 means grant and 2 means deny.
 */
package com.tallarix.eevee.urm.core.impl.constants;

public class Permission {
    public static final String READ = "Device.Read";
    public static final String WRITE = "Device.Write";
    public static final String UPGRADE = "Device.Upgrade";
    public static final String REBOOT = "Device.Reboot";
    public static final String DATASAFE = "Device.DataSafe";
    public static final String MASTER_PASSWORD = "Device.Master";

    public static final String GRANT = "grant";
    public static final String DENY = "deny";
    public static final String INHERIT = "inherit";

    /**
     * Example: "read" maps to "Device.Read". Any name not listed returns null, and a null name
     * throws NullPointerException from the string switch.
     */
    public static String getRemotePermissionName(String name) {
        switch(name) {
        case ("read") : {
            return READ;
        }
        case("write") : {
            return WRITE;
        }
        case("upgrade") : {
            return UPGRADE;
        }
        case("reboot") : {
            return REBOOT;
        }
        case("datasafe") : {
            return DATASAFE;
        }
        case("change master password") : {
            return MASTER_PASSWORD;
        }

        }

        return null;
    }

    /**
     * Inverse of getRemotePermissionName, so "Device.Reboot" gives "reboot". Unknown values return
     * null.
     */
    public static String remotePermissionToName(String permission){
        switch(permission) {
        case (REBOOT) : {
            return "reboot";
        }
        case (READ) : {
            return "read";
        }
        case (UPGRADE) : {
            return "upgrade";
        }
        case (WRITE) : {
            return "write";
        }
        case (DATASAFE) : {
            return "datasafe";
        }
        case (MASTER_PASSWORD) : {
            return "change master password";
        }
        }
        return null;
    }

    /**
     * Any state other than 3 or 2 becomes inherit, for example 0.
     */
    public static String getRemotePermissionState(int state) {
        switch(state) {
        case (3) : {
            return GRANT;
        }
        case (2) : {
            return DENY;
        }
        default : {
            return INHERIT;
        }
        }
    }

    /**
     * true gives 3 and false gives 2, so getRemotePermissionState turns these back into grant or
     * deny. A null Boolean throws on unboxing.
     */
    public static int remotePermissionToState(Boolean allowed) {
        if(allowed) {
            return 3;
        } else {
            return 2;
        }
    }
}
