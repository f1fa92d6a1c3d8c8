/*
 * Holds one search criterion as a JSON-mapped object: a single value, a list of values or a
 * from/to range, plus type data and nested extra and chooser settings. Lombok generates the
 * accessors, builder and all-args constructor. The hand-written no-arg constructor starts the
 * arrays empty and the extra model non-null. clone copies the nested objects so a copy can change
 * them on its own.
 */
package com.valdador.pwfl.web.search.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValueSearchModelDto implements Serializable, Cloneable {

    private String[] values;
    private String value;
    private String from;
    private String to;
    /**
     * Not written to or read from JSON.
     */
    @JsonIgnore
    private String[] comboValues;
    private String type;
    private String subType;
    /**
     * Keeps the "is" prefix in the JSON name, which Jackson would otherwise drop from a Lombok
     * boolean getter.
     */
    @JsonProperty("isRangeActive")
    private boolean isRangeActive;
    @JsonIgnore
    private boolean isComboType;
    @JsonProperty("isArray")
    private boolean isArray;
    private ExtraValueSearchModelDto extraValueSearchModel;
    private DataChooserConfigDto dataChooserConfig;

    public ValueSearchModelDto() {
        this.values = new String[0];
        this.comboValues = new String[0];
        this.extraValueSearchModel = new ExtraValueSearchModelDto();
    }

    @Override
    protected ValueSearchModelDto clone() throws CloneNotSupportedException {
        // super.clone copies only references, so both copies share the same values and comboValues
        // arrays.
        ValueSearchModelDto cloned = (ValueSearchModelDto) super.clone();
        // Assumes extraValueSearchModel is non-null, as the no-arg constructor sets it.
        cloned.setExtraValueSearchModel(this.extraValueSearchModel.clone());
        if (this.dataChooserConfig != null) {
            cloned.setDataChooserConfig(this.dataChooserConfig.clone());
        }

        return cloned;
    }

    /**
     * Only null is tested, so an empty string in value, from or to counts as a value, while an
     * empty values array does not; comboValues is ignored.
     */
    public boolean hasAnyValue() {
        return (this.values != null && this.values.length > 0) || 
               this.value != null || 
               this.from != null || 
               this.to != null;
    }
}
