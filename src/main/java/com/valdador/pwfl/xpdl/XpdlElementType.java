package com.valdador.pwfl.xpdl;

/**
 * Kind of XPDL element that a node of the package difference tree stands for.
 */
public enum XpdlElementType {
    PACK,
    PARTICIPANT,
    GLOBAL_PARTICIPANT,
    APPLICATION,
    VARIABLE,
    EXTENDED_ATTRIBUTE,
    PROCESS,
    ACTIVITY,
    TRANSITION
}
