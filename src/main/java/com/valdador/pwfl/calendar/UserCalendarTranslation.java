/*
 * Maps one localized text for a field of a user calendar to a row of
 * pm_user_calendar_translations, identified by locale, field type and the owning calendar. Lombok
 * supplies the builder, accessors, equality and both constructors.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.calendar.user.UserCalendarEntity;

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
@Table(name = "pm_user_calendar_translations")
@SequenceGenerator(name = "pm_usr_cal_tr_id_seq", sequenceName = "pm_usr_cal_tr_id_seq")
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserCalendarTranslation {

    /**
     * Equals the translatedEntity property name, so it can be passed as a join field to
     * findByLocale to fetch the calendar in the same query.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_usr_cal_tr_id_seq")
    private Long id;

    /**
     * Kept as plain text, and the DAO lookups compare it with a language string built from a
     * Locale.
     */
    private String locale;

    /**
     * The column length caps a translated text at 1024 characters.
     */
    @Column(length = 1024)
    private String value;

    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private UserCalendarEntity translatedEntity;

    /**
     * Stored by enum name, so renaming a constant no longer matches rows already written.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;

}
