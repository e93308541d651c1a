package com.tallarix.urm.core.util;

import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;

import java.io.IOException;

/** Stand-in for the host's URM framework: where users and roles are read and written. */
public interface IUserSource {
    boolean isReadOnly();

    boolean isClosed();

    void close();

    void reload(String[] usersToReload, IURMProgressMonitor monitor);

    String getUserDomain();

    boolean isHolderIDInUse(String holderID, IURMProgressMonitor monitor);

    IUser getUser(String userID, String password, IURMProgressMonitor monitor);

    IRole getRole(String holderID, IURMProgressMonitor monitor);

    IUser getUser(String userID, IURMProgressMonitor monitor);

    IPermissionHolder getPermissionHolder(String username, IURMProgressMonitor monitor);

    IUser[] getUsers(IURMProgressMonitor monitor);

    boolean removeRole(String roleID, IURMProgressMonitor monitor) throws IOException;

    boolean removeUser(String userID, IURMProgressMonitor monitor) throws IOException;

    boolean saveRole(IRole role, IURMProgressMonitor monitor) throws IOException, UpdateException;

    IUser createDefaultUser(IPermissionSource permissionSource);

    boolean updateUserPassword(IUser user, String oldPassword, String password, IURMProgressMonitor monitor);

    boolean updateUserRoles(String userID, String[] roles, IURMProgressMonitor monitor);

    boolean createUser(String username, String password, IURMProgressMonitor monitor);

    boolean saveUser(IUser user, String password, IURMProgressMonitor monitor);

    IRole[] getRoles(IURMProgressMonitor monitor);
}
