/*
 * Holds a parameter that takes a list of values, written and read through the same custom Jackson
 * serializer and deserializer as the single-value form.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Lists;

import java.util.List;

@JsonSerialize(using = ParameterSerializer.class)
@JsonDeserialize(using = ParameterDeserializer.class)
public class ArrayParameterDeclaration implements ParameterDeclaration {

    private List<ParameterValue> values = Lists.newArrayList();

    @Override
    public boolean isArray() {
        return true;
    }

    @Override
    public List<ParameterValue> getValue() {
        return values;
    }

    /**
     * Assigns the given list itself rather than copying it, so later addValue calls append to the
     * list passed in.
     */
    public void setDeclarations(List<ParameterValue> values) {
        this.values = values;
    }

    @Override
    public void addValue(ParameterValue value) {
        this.values.add(value);
    }

}
