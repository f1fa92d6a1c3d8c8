/*
 * Stores one field's value for one object instance. Each row belongs to one instance and one field
 * definition pair. The value is spread over typed columns for text, number, boolean, date,
 * datetime and JSON. The row links back both to its owning instance and to the definition that
 * describes the field.
 */
package com.valdador.pwfl.applications.appinstance.entity;

import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldDefinition;

import io.hypersistence.utils.hibernate.type.json.JsonStringType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

/**
 * Because of the unique constraint, the database rejects a second value for the same instance and
 * field; update the existing row instead.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "pm_application_field_values", uniqueConstraints = @UniqueConstraint(columnNames = { "instance_id", "field_definition_id" }))
@TypeDef(name = "app_json_string", typeClass = JsonStringType.class)
public class ApplicationFieldValue {

    // Serves as both the generator name and the database sequence name.
    private static final String SEQ = "pm_application_field_values_id_seq";

    @Id
    @GeneratedValue(generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "instance_id", nullable = false)
    private ApplicationObjectInstance instance;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "field_definition_id", nullable = false)
    private ApplicationFieldDefinition fieldDefinition;

    @Column(name = "value_text")
    private String valueText;

    @Column(name = "value_number")
    private BigDecimal valueNumber;

    @Column(name = "value_boolean")
    private Boolean valueBoolean;

    @Column(name = "value_date")
    private LocalDate valueDate;

    @Column(name = "value_datetime")
    private LocalDateTime valueDatetime;

    // The type name must match the TypeDef on the class, which maps this JSON text through
    // JsonStringType.
    @Type(type = "app_json_string")
    @Column(name = "value_json")
    private String valueJson;
}
