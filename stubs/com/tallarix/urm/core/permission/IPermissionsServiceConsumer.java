package com.tallarix.urm.core.permission;

/** Stand-in for the host's URM framework: registered to be handed the permissions service. */
public interface IPermissionsServiceConsumer {
    void setPermissionsService(IPermissionsService service);

    void unsetPermissionsService(IPermissionsService service);
}
