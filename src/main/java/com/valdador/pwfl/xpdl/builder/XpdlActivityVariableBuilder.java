package com.valdador.pwfl.xpdl.builder;

/**
 * A process variable shown on an activity's form: editable (VariableToProcess_UPDATE) or read-only
 * (VariableToProcess_VIEW).
 */
public class XpdlActivityVariableBuilder {

    private final String id;
    private final boolean editable;

    public XpdlActivityVariableBuilder(String id, boolean editable) {
        this.id = id;
        this.editable = editable;
    }

    public String getId() {
        return id;
    }

    public String getExtendedAttributeName() {
        return editable ? "VariableToProcess_UPDATE" : "VariableToProcess_VIEW";
    }
}
