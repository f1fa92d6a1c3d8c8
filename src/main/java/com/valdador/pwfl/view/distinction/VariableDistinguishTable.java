/*
 * JPA entity for one distinction row in pm_variable_distinguish: the variable and view it targets,
 * its display type and format, the stored condition value, colours and an optional icon. Display
 * type and format are held as enums, and the two view getters expose them as translated text. The
 * convenience constructor builds a new row from plain strings, and that row is not yet persisted.
 */
package com.valdador.pwfl.view.distinction;

import com.talrarex.database.variableDistinguish.VariableDistinguishDisplayFormat;
import com.talrarex.database.variableDistinguish.VariableDistinguishDisplayType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

@Table(name = "pm_variable_distinguish")
@SequenceGenerator(name = "pm_variable_distinguish_id_seq", sequenceName = "pm_variable_distinguish_id_seq")
@Entity
@Getter
@Setter
@NoArgsConstructor
public class VariableDistinguishTable {

    @Id
    @Column(name = "variable_distinguish_id")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_variable_distinguish_id_seq")
    @NonNull
    private Long id;
    @Column(name = "color")
    private String color;
    @Column(name = "variableId")
    private String variableId;
    @Column(name = "variableName")
    private String variableName;
    /**
     * Stored as the enum constant's name, so renaming a constant stops existing rows from being
     * read back.
     */
    @Column(name = "variableViewType")
    @Enumerated(EnumType.STRING)
    private VariableDistinguishDisplayType variableViewType;
    @Column(name = "variableFormat")
    @Enumerated(EnumType.STRING)
    private VariableDistinguishDisplayFormat variableFormat;
    @Column(name = "variableValue2")
    private String variableValue2;
    @Column(name = "variableValue")
    private String variableValue;
    @Column(name = "viewId")
    private String viewId;
    @Column(name = "backgroundColor")
    private String backgroundColor;
    @Column(name = "icon")
    @Lob
    private byte[] icon;

    /**
     * Returns an empty string instead of null when no display type is set, so callers always get a
     * string.
     */
    public String getViewVariableViewType() {
        return variableViewType != null ? variableViewType.getTranslatedValue() : "";
    }

    /**
     * Same null handling as the display-type getter, applied to the format.
     */
    public String getViewVariableFormat() {
        return variableFormat != null ? variableFormat.getTranslatedValue() : "";
    }

    /**
     * Leaves id, backgroundColor and icon unset; the two enum fields are parsed from their string
     * forms through fromString.
     */
    public VariableDistinguishTable(String viewId, String variableId, String variableName, String color,
                                    String variableViewType, String variableFormat, String variableValue,
                                    String variableValue2) {
        this.viewId = viewId;
        this.variableName = variableName;
        this.variableId = variableId;
        this.color = color;
        this.variableViewType = VariableDistinguishDisplayType.fromString(variableViewType);
        this.variableFormat = VariableDistinguishDisplayFormat.fromString(variableFormat);
        this.variableValue2 = variableValue2;

        this.variableValue = variableValue;
    }
}
