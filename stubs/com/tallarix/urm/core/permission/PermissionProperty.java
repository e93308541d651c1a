package com.tallarix.urm.core.permission;

/** Stand-in for the host's URM framework: one permission state of a holder on an object. */
public class PermissionProperty {
    private final String objectID;
    private final String propertyID;
    private final int propertyState;

    public PermissionProperty(String holderID, String objectID, String propertyID, String propertyName, int propertyState) {
        this.objectID = objectID;
        this.propertyID = propertyID;
        this.propertyState = propertyState;
    }

    public String getObjectID() {
        return objectID;
    }

    public String getPropertyID() {
        return propertyID;
    }

    public int getPropertyState() {
        return propertyState;
    }
}
