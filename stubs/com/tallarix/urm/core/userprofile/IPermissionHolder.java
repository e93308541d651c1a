package com.tallarix.urm.core.userprofile;

/** Stand-in for the host's URM framework: a user or role that holds permissions. */
public interface IPermissionHolder {
    String getHolderID();

    String getDisplayName();
}
