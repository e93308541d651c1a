package com.tallarix.urm.core.userprofile.impl;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.permission.PermissionProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host's URM framework: a holder's permission properties, kept by object ID. */
public class Permissions implements IPermissions {
    private final Map<String, List<PermissionProperty>> cache = new LinkedHashMap<>();

    public void initializeCache(PermissionProperty[] properties) {
        if (properties != null) {
            for (PermissionProperty property : properties) {
                addToCache(property.getObjectID(), property);
            }
        }
    }

    public void addToCache(String objectID, PermissionProperty property) {
        cache.computeIfAbsent(objectID, id -> new ArrayList<>()).add(property);
    }

    public List<PermissionProperty> getProperties(String objectID) {
        return cache.getOrDefault(objectID, List.of());
    }
}
