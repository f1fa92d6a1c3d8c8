package com.valdador.pwfl.web.support.distinction;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of a {@link ListField}: the value stored and the label shown, with nested entries for a
 * dependent list.
 */
public class ListValue {

    private String value;
    private String name;
    private List<ListValue> values = new ArrayList<>();

    public ListValue() {
    }

    public ListValue(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ListValue> getValues() {
        return values;
    }

    public void setValues(List<ListValue> values) {
        this.values = values;
    }
}
