package com.valdador.pwfl.api.workflow.process.map;

/**
 * Join of incoming transitions, as XPDL names it: AND waits for all, XOR for the first.
 */
public enum JoinType {
    AND, XOR
}
