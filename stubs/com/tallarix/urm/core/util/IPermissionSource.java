package com.tallarix.urm.core.util;

import com.tallarix.urm.core.permission.CompletePermissionProperty;
import com.tallarix.urm.core.permission.IPermissionObject;
import com.tallarix.urm.core.permission.IPermissionObjectInfo;
import com.tallarix.urm.core.permission.PermissionProperty;
import com.tallarix.urm.core.userprofile.IPermissionHolder;

import java.util.Collection;

/** Stand-in for the host's URM framework: where permissions are read and written. */
public interface IPermissionSource {
    String getSourceName();

    boolean isClosed();

    void close();

    Collection<String> getPermissionHolders(String objectID, IURMProgressMonitor monitor);

    Collection<CompletePermissionProperty> getTemplatePropertiesFor(IPermissionObjectInfo objectID, IURMProgressMonitor monitor);

    Collection<String> getPropertyNamesFor(String objectID, IURMProgressMonitor monitor);

    IPermissionObject[] getAllAcknowledgedObjects(IURMProgressMonitor monitor);

    IPermissionObject[] getPermissionRoots(IURMProgressMonitor monitor);

    IPermissionObject getPermissionObject(String objectID);

    IPermissionObject[] getChildObjects(String parentID, IURMProgressMonitor monitor);

    PermissionProperty getPermission(String userID, String objectID, String propertyID, IURMProgressMonitor monitor);

    PermissionProperty[] getPermissions(String userID, IURMProgressMonitor monitor);

    PermissionProperty[] getPermissions(String userID, String objectID, IURMProgressMonitor monitor);

    boolean removeAllPermissions(String objectID, boolean recursive, IURMProgressMonitor monitor);

    boolean acknowledgeObject(IPermissionObjectInfo object, IURMProgressMonitor monitor);

    boolean isContainsSettings(String objectID, boolean recursive, IURMProgressMonitor monitor);

    boolean isAcknowledged(String objectID, IURMProgressMonitor monitor);

    boolean removePermissions(String userID, String objectID, String propertyID, IURMProgressMonitor monitor);

    boolean updatePermission(String userID, CompletePermissionProperty prop, IURMProgressMonitor monitor);

    boolean copyPermissions(String srcUserID, String destUserID, boolean removeExistingPermissions, boolean overwriteExistingPermissions,
            IURMProgressMonitor monitor);

    boolean copyPermissions(String srcID, IPermissionObjectInfo destObject, boolean recursive, IURMProgressMonitor monitor);

    String[] getAllowedUsers(String objectID, String propertyID, IURMProgressMonitor monitor);

    void commit(IURMProgressMonitor monitor);

    void getServerDefaultPermission();

    boolean isAllowByDefault(IPermissionHolder holder);

    boolean isAllowByDefault();

    void setAllowedByDefault(boolean allowedByDefault);

    boolean isPermissionsConfigurable(String holderID);

    boolean setPermissionsConfigurable(String holderID, boolean configurable);

    int getNumLicensedUsersAllowed();

    int getNumLicensedUsersUsed();

    boolean rebuildConfigurableUserList();

    String[] getConfigurableUserList();

    void invalidateCachedData();

    boolean enablePermissions(IPermissionObject permObj);
}
