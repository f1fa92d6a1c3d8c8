package com.valdador.pwfl.api.workflow.process.map.transition;

/**
 * Split of a gateway, as XPDL names it: AND takes every transition whose condition holds, XOR the
 * first one.
 */
public enum GatewayType {
    AND, XOR
}
