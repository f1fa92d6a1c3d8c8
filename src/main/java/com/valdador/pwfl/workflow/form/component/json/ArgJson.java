package com.valdador.pwfl.workflow.form.component.json;

/**
 * JSON shape of one argument: the parameter id, its type name and its value (a ValueJson, or a
 * list of them for an array parameter).
 */
public class ArgJson {

    private String name;
    private String type;
    private Object value;

    public ArgJson() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
