package com.tallarix.urm.core.util;

/** Stand-in for the host's URM framework: a monitor that records nothing. */
public class NullURMProgressMonitor implements IURMProgressMonitor {
}
