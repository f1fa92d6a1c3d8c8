/*
 * Holds the value side of one search filter: a single value, a list of values, or from/to bounds
 * when isRangeActive is set, plus type, operation and column flags.
 */
package com.valdador.pwfl.archive.documentclass.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DocumentSearchValueSearchModel implements Serializable, Cloneable {

    private String[] values;
    private String value;
    private String from;
    private String to;
    @JsonIgnore
    private String[] comboValues;
    private String type;
    private String operation;
    @JsonProperty("isRangeActive")
    private boolean isRangeActive;
    private DocumentSearchExtraValueSearchModel extraValueSearchModel;

    {
        values = new String[]{};
        comboValues = new String[]{};
        extraValueSearchModel = new DocumentSearchExtraValueSearchModel();
    }

    @Override
    protected DocumentSearchValueSearchModel clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the arrays stay shared with the original while
        // the extra value model gets its own copy.
        DocumentSearchValueSearchModel cloned = (DocumentSearchValueSearchModel) super.clone();
        cloned.setExtraValueSearchModel(extraValueSearchModel == null ? null : extraValueSearchModel.clone());
        return cloned;
    }
}
