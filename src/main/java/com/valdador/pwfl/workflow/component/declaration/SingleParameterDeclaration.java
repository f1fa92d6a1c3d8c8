/*
 * Holds a parameter with one value, written and read through the shared custom Jackson serializer
 * and deserializer.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = ParameterSerializer.class)
@JsonDeserialize(using = ParameterDeserializer.class)
public class SingleParameterDeclaration implements ParameterDeclaration {

    private ParameterValue value;

    public SingleParameterDeclaration(ParameterValue value) {
        this.value = value;
    }

    @Override
    public boolean isArray() {
        return false;
    }

    /**
     * Replaces rather than appends, so after repeated calls only the last value is kept;
     * ComponentParser supplies the value through the constructor instead.
     */
    @Override
    public void addValue(ParameterValue value) {
        this.value = value;
    }

    @Override
    public ParameterValue getValue() {
        return value;
    }

}
