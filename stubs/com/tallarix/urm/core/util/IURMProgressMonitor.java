package com.tallarix.urm.core.util;

/** Stand-in for the host's URM framework: progress of a long call. */
public interface IURMProgressMonitor {
}
