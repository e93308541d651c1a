package com.tallarix.urm.core.util;

import com.tallarix.urm.core.userprofile.IUser;

/** Stand-in for the host's URM framework: the outcome of a login. */
public interface ILoginResponse {
    IUser getUser();
}
