/*
 * JPA entity for table pm_variable_distinguish, where each row stores one distinction rule: a
 * variable and view, a display type and format, one or two values, text and background colors, and
 * an optional icon kept as a large binary column. Enum columns are saved by constant name, and the
 * id is drawn from the named database sequence. Lombok adds a no-argument constructor, an
 * all-fields constructor, a builder, getters and setters. The two hand-written constructors build
 * rows without an id.
 */
package com.valdador.pwfl.distinction;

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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_variable_distinguish")
@SequenceGenerator(name = "pm_variable_distinguish_id_seq", sequenceName = "pm_variable_distinguish_id_seq")
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
public class VariableDistinguishTable {

    /**
     * Set by the persistence provider from the sequence generator when the row is persisted; both
     * hand-written constructors leave it null.
     */
    @Id
    @Column(name = "variable_distinguish_id")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_variable_distinguish_id_seq")
    private Long id;

    @Column(name = "color")
    private String color;

    @Column(name = "variableId")
    private String variableId;

    /**
     * Stored as the constant's name, so renaming a constant leaves existing rows unreadable as
     * that value.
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

    @Lob
    @Column(name = "icon")
    private byte[] icon;

    /**
     * Returns the translated label, or an empty string when no type is set, so display code needs
     * no null check.
     */
    public String getViewVariableViewType(){
        return variableViewType != null ? variableViewType.getTranslatedValue() : "";
    }
    public String getViewVariableFormat(){
        return variableFormat != null ? variableFormat.getTranslatedValue() : "";
    }

    /**
     * Parameter order differs from field order: viewId comes first and variableValue precedes
     * variableValue2. Type and format are parsed through fromString, while background color and
     * icon stay null.
     */
    public VariableDistinguishTable(String viewId, String variableId, String color, String variableViewType, String variableFormat, String variableValue, String variableValue2){
        this.viewId = viewId;
        this.variableId = variableId;
        this.color = color;
        this.variableViewType = VariableDistinguishDisplayType.fromString(variableViewType);
        this.variableFormat = VariableDistinguishDisplayFormat.fromString(variableFormat);
        this.variableValue2 = variableValue2;
        this.variableValue = variableValue;
    }

    /**
     * Takes every field except id in declaration order.
     */
    public VariableDistinguishTable(String color, String variableId, VariableDistinguishDisplayType variableViewType, VariableDistinguishDisplayFormat variableFormat, String variableValue2, String variableValue, String viewId, String backgroundColor, byte[] icon){
        this.color = color;
        this.variableId = variableId;
        this.variableViewType = variableViewType;
        this.variableFormat = variableFormat;
        this.variableValue2 = variableValue2;
        this.variableValue = variableValue;
        this.viewId = viewId;
        this.backgroundColor = backgroundColor;
        this.icon = icon;
    }
}
