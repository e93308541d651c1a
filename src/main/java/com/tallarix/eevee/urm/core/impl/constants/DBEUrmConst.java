/*
 * Holds the string keys, titles and role names used across the URM code. It also builds and splits
 * holder IDs of the form "type:id".
 */
package com.tallarix.eevee.urm.core.impl.constants;

public class DBEUrmConst {
    public static final String EEVVE = "eevee";

    public static final String BLANK_ROLE_TITLE = "Role: [none]";
    public static final String ROLE_TITLE = "Role";
    public static final String ROLES_TITLE = "Roles";
    public static final String ROLE = "role";

    public static final String USER = "user";
    public static final String USER_TITLE = "User";
    public static final String ADMINISTRATOR = "administrator";
    public static final String LOCAL_ADMIN_NAME = "Local Administrators";
    public static final String EEVEE_LAYOUT = "eevee";
    public static final String DEFAULT_ROLE = "DashBoard Default Role";

    public static final String TYPE_KEY = "type";
    public static final String REQUEST_KEY = "request";
    public static final String QUERY_PARAMS_KEY = "queryParams";

    public static final String DOMAIN_LDAP = "LDAP";

    public static final String BUNDLE = "com.tallarix.constellation.urm";

	/**
	 * The key under which the connection settings hold the session-key.
	 */
	public static final String SESSION_KEY = "session-key";

    /**
     * Example: createRoleID("12") gives "role:12", which getHolderInfo splits back into {"role",
     * "12"}.
     */
    public static String createRoleID(String holderID) {
        return ROLE + ":" + holderID; //$NON-NLS-1$
    }

    public static String createUserID(String holderID) {
        return USER + ":" + holderID; //$NON-NLS-1$
    }

    /**
     * 	Takes the given id and splits it into its relevant parts
     */
    public static String[] getHolderInfo(String userId) {
        // An ID without a colon yields a one-element array, and each extra colon adds another
        // element.
        return userId.split(":");

    }
}
