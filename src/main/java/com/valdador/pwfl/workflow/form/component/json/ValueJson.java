package com.valdador.pwfl.workflow.form.component.json;

/**
 * JSON shape of one value: its type name and the value itself (a FunctionCallJson for a function
 * typed value).
 */
public class ValueJson {

    private String type;
    private Object value;

    public ValueJson() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
