package com.tallarix.urm.core.permission;

/** Stand-in for the host's URM framework: an object permissions are set on. */
public interface IPermissionObject {
}
