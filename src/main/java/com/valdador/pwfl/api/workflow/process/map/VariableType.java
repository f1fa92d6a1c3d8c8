package com.valdador.pwfl.api.workflow.process.map;

/**
 * Data type of a process variable.
 */
public enum VariableType {
    STRING, INTEGER, FLOAT, BOOLEAN, DATE, DATE_TIME
}
