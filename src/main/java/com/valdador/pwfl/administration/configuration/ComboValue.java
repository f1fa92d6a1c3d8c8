/*
 * One selectable value of a parameter, linked to its SystemParameter by the parameterid column.
 * SystemParameter.comboValues is the inverse side and cascades all operations to these rows.
 */
package com.valdador.pwfl.administration.configuration;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One allowed value of a COMBOBOX system parameter.
 */
@Entity
@Table(name = "pm_systemparametercombovalues")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_systemparametercombovalues_id_seq", sequenceName = "pm_systemparametercombovalues_id_seq")
public class ComboValue implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_systemparametercombovalues_id_seq")
    private Long id;

    /**
     * Plain text; nothing here stops duplicates within one parameter.
     */
    @Column(name = "combovalue")
    private String value;

    /**
     * Owning side: this field, not the parent's list, writes parameterid. Set it on each value
     * added to comboValues, or the row is saved with a null column.
     */
    @ManyToOne
    @JoinColumn(name = "parameterid")
    private SystemParameter parameter;
}
