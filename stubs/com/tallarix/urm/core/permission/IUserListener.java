package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;

/** Stand-in for the host's URM framework: registered to be told when the active user changes. */
public interface IUserListener {
    void userChanged(IPermissionsService service, IUser newUser);
}
