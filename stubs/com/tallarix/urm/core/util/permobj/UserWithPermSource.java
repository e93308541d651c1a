package com.tallarix.urm.core.util.permobj;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IPermissionSource;

/** Stand-in for the host's URM framework: a user whose permissions come from a permission source. */
public class UserWithPermSource extends HolderWithPermSource implements IUser {
    private IRole[] roles = new IRole[0];

    public UserWithPermSource(IPermissionSource permSource) {
        super(permSource);
    }

    public UserWithPermSource(String userID, String displayName, IRole[] roles, IPermissions permissions, boolean active, boolean configurable) {
        super(userID, displayName, permissions, active);
        this.roles = roles;
    }

    @Override
    public IRole[] getRoles() {
        return roles;
    }

    public void setRoles(IRole[] roles) {
        this.roles = roles;
    }

    public IPermissionSource getPermissionSource() {
        return permSource;
    }
}
