/*
 * JPA entity holding one translated text for one field of a view calendar in one locale, kept in
 * its own table with ids drawn from a dedicated sequence; Lombok generates accessors, equality, a
 * builder and both constructors.
 */
package com.valdador.pwfl.calendar;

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
@Table(name = "pm_view_calendar_translations")
@SequenceGenerator(name = "pm_view_cal_tr_id_seq", sequenceName = "pm_view_cal_tr_id_seq")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ViewCalendarTranslation {

    /**
     * Name of the association field below, meant to be passed as a join so findByLocale fetches
     * the calendar in the same query.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_view_cal_tr_id_seq")
    private Long id;

    /**
     * Plain string; queries compare it with a language tag in one place and with a bare language
     * code in another.
     */
    private String locale;

    /**
     * Text longer than 1024 characters does not fit the column.
     */
    @Column(length = 1024)
    private String value;

    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private ViewCalendarEntity translatedEntity;

    /**
     * Stored by enum name rather than ordinal, so reordering the constants keeps existing rows
     * valid.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}
