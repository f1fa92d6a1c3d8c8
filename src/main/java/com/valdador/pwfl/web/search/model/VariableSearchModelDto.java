/*
 * Holds one searched process variable; its clone carries a clone of the value rather than the same
 * value object.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A process variable of the search form: its id, name and searched value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VariableSearchModelDto implements Serializable, Cloneable {

    private String id;
    private String name;
    private ValueSearchModelDto value;

    @Override
    protected VariableSearchModelDto clone() throws CloneNotSupportedException {
        VariableSearchModelDto cloned = (VariableSearchModelDto) super.clone();
        // A null value is kept as null; id and name are immutable Strings and may stay shared.
        if (this.value != null) {
            cloned.setValue(this.value.clone());
        }
        return cloned;
    }
}
