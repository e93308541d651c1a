package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;

/** Stand-in for the host's URM framework: the service that keeps the active user. */
public interface IPermissionsService {
    IUser getDefaultUser();

    void signOut(boolean force);
}
