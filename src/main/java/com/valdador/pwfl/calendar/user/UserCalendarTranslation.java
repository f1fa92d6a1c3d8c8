/*
 * JPA entity holding one translated text for one field of a user calendar in one locale. Its id
 * comes from the pm_usr_cal_tr_id_seq sequence. The link to the calendar is loaded lazily.
 */
package com.valdador.pwfl.calendar.user;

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
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UserCalendarTranslation {

    /**
     * Property name of the calendar association, for passing as a fetch join to
     * UserCalendarTranslationDao.findByLocale.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_usr_cal_tr_id_seq")
    private Long id;

    /**
     * The DAO compares this column with Locale.getLanguage(), so a row is found only when it holds
     * a bare language code such as "pl".
     */
    private String locale;

    @Column(length = 1024)
    private String value;

    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private UserCalendarEntity translatedEntity;

    /**
     * Stored as the enum constant's name, not its ordinal.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;

}
