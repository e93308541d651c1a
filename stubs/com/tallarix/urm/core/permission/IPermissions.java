package com.tallarix.urm.core.permission;

/** Stand-in for the host's URM framework: the permissions a holder has. */
public interface IPermissions {
}
