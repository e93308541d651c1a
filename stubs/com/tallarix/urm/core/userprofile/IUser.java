package com.tallarix.urm.core.userprofile;

/** Stand-in for the host's URM framework: a user. */
public interface IUser extends IPermissionHolder {
    IRole[] getRoles();
}
