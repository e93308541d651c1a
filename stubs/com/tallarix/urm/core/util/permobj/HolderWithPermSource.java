package com.tallarix.urm.core.util.permobj;

import com.tallarix.urm.core.permission.IPermissions;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.util.IPermissionSource;

import java.util.Objects;

/** Stand-in for the host's URM framework: what users and roles share. Two holders are equal when their holder IDs are. */
public abstract class HolderWithPermSource implements IPermissionHolder {
    protected IPermissionSource permSource;
    protected boolean permissionsCached;
    private String holderID;
    private String holderName;
    private String displayName;
    private boolean active;
    private IPermissions permissions;

    protected HolderWithPermSource(IPermissionSource permSource) {
        this.permSource = permSource;
    }

    protected HolderWithPermSource(String holderID, String displayName, IPermissions permissions, boolean active) {
        this.holderID = holderID;
        this.displayName = displayName;
        this.permissions = permissions;
        this.active = active;
    }

    @Override
    public String getHolderID() {
        return holderID;
    }

    public void setHolderID(String holderID) {
        this.holderID = holderID;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public IPermissions getPermissions() {
        return permissions;
    }

    public void setPermissions(IPermissions permissions) {
        this.permissions = permissions;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IPermissionHolder && Objects.equals(holderID, ((IPermissionHolder) other).getHolderID());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(holderID);
    }
}
