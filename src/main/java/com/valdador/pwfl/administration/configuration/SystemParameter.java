/*
 * Persistent system parameter whose value is held as text and converted on read according to its
 * ParameterType. setValue stores any object's toString, and getValue converts it back. The
 * parameter belongs to a Category with persist cascaded and owns its combo values with all
 * operations cascaded.
 */
package com.valdador.pwfl.administration.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A system parameter stored in the database. The value is kept as text and read according to the
 * parameter's type: BOOLEAN as Boolean, NUMBER as Long, any other type as the text itself.
 */
@Entity
@Table(name = "pm_systemparameters")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_systemparameters_id_seq", sequenceName = "pm_systemparameters_id_seq")
public class SystemParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_systemparameters_id_seq")
    private Long id;

    /**
     * Unique and required, so two parameters cannot share a key.
     */
    @Column(name = "parameterkey", unique = true, nullable = false)
    private String key;

    @Column(name = "parametervalue")
    private String valueString;

    @Enumerated(EnumType.STRING)
    @Column(name = "parametertype")
    private ParameterType parameterType;

    /**
     * Only PERSIST cascades, so saving a parameter with a new Category inserts that category, but
     * merges and removals do not reach it.
     */
    @ManyToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "categoryid")
    private Category category;

    /**
     * Inverse of ComboValue.parameter, so each added value needs its parameter set. There is no
     * orphanRemoval, so removing a value from the list alone leaves its row.
     */
    @OneToMany(mappedBy = "parameter", cascade = CascadeType.ALL)
    private List<ComboValue> comboValues = new ArrayList<>();

    @Column(name = "hidden")
    private boolean hidden;

    /**
     * New parameters start removable; rows loaded by JPA take the stored value instead.
     */
    @Column(name = "removable")
    private boolean removable = true;

    @Column(name = "waitingforrestart")
    private boolean waitingForRestart;

    /**
     * Leaves the value null, so getValue returns null and isNull returns true until a value is
     * set.
     */
    public SystemParameter(Category category, ParameterType parameterType, String key) {
        this.category = category;
        this.parameterType = parameterType;
        this.key = key;
    }

    /**
     * Null text gives null for every type. BOOLEAN reads anything but "true" (ignoring case) as
     * false. NUMBER trims first: " 42 " gives 42L, blank gives null, and "4.2" throws
     * NumberFormatException. Other types return the text.
     */
    public Object getValue() {
        if (valueString == null) {
            return null;
        }
        if (parameterType == ParameterType.BOOLEAN) {
            return Boolean.valueOf(valueString);
        }
        if (parameterType == ParameterType.NUMBER) {
            String trimmed = valueString.trim();
            return trimmed.isEmpty() ? null : Long.valueOf(trimmed);
        }
        return valueString;
    }

    /**
     * Ignores the type. Null text gives false, so a missing value cannot be told apart from false.
     */
    public boolean getValueBool() {
        return Boolean.parseBoolean(valueString);
    }

    /**
     * Null clears the value. Otherwise toString is stored: Boolean.TRUE becomes "true" and 42L
     * becomes "42", which getValue reads back under BOOLEAN or NUMBER.
     */
    public void setValue(Object value) {
        this.valueString = value != null ? value.toString() : null;
    }

    public Boolean isNull() {
        return valueString == null;
    }
}
