package com.tallarix.urm.core.userprofile;

/** Stand-in for the host's URM framework: a role. */
public interface IRole extends IPermissionHolder {
}
