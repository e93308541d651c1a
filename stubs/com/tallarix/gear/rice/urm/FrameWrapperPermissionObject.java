package com.tallarix.gear.rice.urm;

import com.tallarix.urm.core.permission.IPermissionObject;

/** Stand-in for the host's device tree: a frame that permissions can be set on. */
public class FrameWrapperPermissionObject implements IPermissionObject {
}
