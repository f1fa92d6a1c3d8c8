package com.valdador.pwfl.api.workflow.process.map;

/**
 * How a form shows a variable: editable (UPDATE) or read-only (VIEW).
 */
public enum VariableRefType {
    UPDATE, VIEW
}
