/*
 * Persists one localized string of an external calendar. Each row holds the text for one locale
 * and one translated field type, linked to its calendar.
 */
package com.valdador.pwfl.calendar.external;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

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
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "pm_external_cal_translations")
@SequenceGenerator(name = "pm_ext_cal_tr_id_seq", sequenceName = "pm_ext_cal_tr_id_seq")
public class ExternalCalendarTranslation {

    /**
     * Matches the name of the translatedEntity property, so it can serve as a join path, such as
     * in the joins passed to the translation DAO's findByLocale.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_ext_cal_tr_id_seq")
    private Long id;

    private String locale;

    /**
     * The column holds at most 1024 characters of text.
     */
    @Column(length = 1024)
    private String value;

    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private ExternalCalendarEntity translatedEntity;

    /**
     * Stored as the constant's name, so renaming a TranslatedFieldType constant breaks rows
     * already saved; the value may not be null.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;

}
