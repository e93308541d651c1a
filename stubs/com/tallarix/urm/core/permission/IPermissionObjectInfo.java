package com.tallarix.urm.core.permission;

/** Stand-in for the host's URM framework: the description of a permission object. */
public interface IPermissionObjectInfo {
}
