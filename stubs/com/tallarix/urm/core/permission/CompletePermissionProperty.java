package com.tallarix.urm.core.permission;

/** Stand-in for the host's URM framework: a permission property as the editor hands it in. */
public class CompletePermissionProperty extends PermissionProperty {
    public CompletePermissionProperty(String holderID, String objectID, String propertyID, String propertyName, int propertyState) {
        super(holderID, objectID, propertyID, propertyName, propertyState);
    }
}
