package com.tallarix.urm.core.util.permobj;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IPermissionSource;

/** Stand-in for the host's URM framework: a role whose permissions come from a permission source. */
public class RoleWithPermSource extends HolderWithPermSource implements IRole {
    public RoleWithPermSource(IPermissionSource permSource) {
        super(permSource);
    }

    public RoleWithPermSource(String roleID, String displayName, IUser[] users, IPermissions permissions, boolean active, boolean configurable) {
        super(roleID, displayName, permissions, active);
    }
}
