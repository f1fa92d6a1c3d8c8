/*
 * Stores one localized text for one field of a view calendar: the locale, the translated value and
 * the kind of field, linked to the calendar it translates.
 */
package com.valdador.pwfl.calendar.view;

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
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ViewCalendarTranslation {

    /**
     * Equals the name of the translatedEntity field, so criteria and joins can refer to the
     * association through this constant.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_view_cal_tr_id_seq")
    private Long id;

    private String locale;

    /**
     * A value longer than 1024 characters does not fit the column.
     */
    @Column(length = 1024)
    private String value;

    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private ViewCalendarEntity translatedEntity;

    /**
     * Stored by constant name, so renaming a TranslatedFieldType constant would leave existing
     * rows unmatched; the column is required.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}
