package com.tallarix.urm.core;

/** Stand-in for the host's URM framework: the checked exception a failed update throws. */
public class UpdateException extends Exception {
    private static final long serialVersionUID = 1L;
}
