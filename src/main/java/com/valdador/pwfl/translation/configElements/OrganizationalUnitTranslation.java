/*
 * Maps one translated text of an organizational unit to a JPA entity with a Lombok builder,
 * getters and setters, keyed by a sequence-generated id.
 */
package com.valdador.pwfl.translation.configElements;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Each row is one locale's text for one field of a organizational unit.
 */
@Table(name = "pm_organizationalunits_tr")
@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class OrganizationalUnitTranslation {

    /**
     * Serves as both generator name and database sequence name.
     */
    private static final String SEQ = "pm_organizationalunits_tr_id_seq";

    /**
     * The provider fills it from the sequence on persist; built objects hold null until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    @Column(nullable = false)
    private Long id;

    /**
     * No column annotation, so the provider's default name and length apply.
     */
    private String locale;

    /**
     * Fits texts of at most 1024 characters.
     */
    @Column(length = 1024)
    private String value;

    /**
     * The unit is loaded lazily on first access; the join column allows null by default.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "translated_entity_id")
    private OrganizationalUnit translatedEntity;

    /**
     * Stored as the constant name, so renaming a constant breaks existing rows; required.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}
