/*
 * Maps one application's own config for one field definition. The unique constraint allows one row
 * per pair, which findByApplicationIdAndFieldDefinitionId relies on. The definition keeps no
 * collection of overrides, so they are not cascaded with it; the override DAO's delete methods
 * remove them by definition, application or object.
 */
package com.valdador.pwfl.applications.appfield.entity;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.application.entity.Application;

import io.hypersistence.utils.hibernate.type.json.JsonType;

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

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(
        name = "pm_application_field_override",
        uniqueConstraints = @UniqueConstraint(columnNames = {"application_id", "field_definition_id"})
)
@TypeDef(name = "app_json", typeClass = JsonType.class)
public class ApplicationFieldOverride {

    // Names both the generator and the database sequence.
    private static final String SEQ = "pm_application_field_override_id_seq";

    @Id
    @GeneratedValue(generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "application_id", nullable = false)
    private Application application;

    // Lazy and required; the DAO reaches the application object only through this link.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "field_definition_id", nullable = false)
    private ApplicationFieldDefinition fieldDefinition;

    // Holds the same JSON config type as the definition, kept per application.
    @Type(type = "app_json")
    @Column(name = "config")
    private ApplicationFieldConfig config;

}
