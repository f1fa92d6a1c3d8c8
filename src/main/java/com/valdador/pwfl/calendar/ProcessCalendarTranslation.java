/*
 * Stores one translated text for one field of one process calendar in one locale. Each row points
 * at a ProcessCalendarEntity, names the translated field through TranslatedFieldType, and holds
 * the text in a 1024-character column. Ids come from a database sequence.
 * ProcessCalendarTranslationDaoImpl queries these rows by locale or by the locale, calendar and
 * field-type triple.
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

@Data
@AllArgsConstructor
@Entity
@Table(name = "pm_proc_cal_translations")
@SequenceGenerator(name = "pm_proc_cal_tr_id_seq", sequenceName = "pm_proc_cal_tr_id_seq")
@Builder
@NoArgsConstructor
public class ProcessCalendarTranslation {

    /**
     * Equals the name of the translatedEntity property, so it can be passed to findByLocale as a
     * join path.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_proc_cal_tr_id_seq")
    private Long id;

    /**
     * Plain text. findByLocale matches it against Locale.toLanguageTag() (for example "pt-BR"),
     * while getProcessCalendarTranslation matches it against Locale.getLanguage() (for example
     * "pt").
     */
    private String locale;

    @Column(length = 1024)
    private String value;

    /**
     * Lazy, so the calendar loads only when accessed unless a query fetch-joins it.
     */
    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private ProcessCalendarEntity translatedEntity;

    /**
     * Stored by constant name, so renaming a TranslatedFieldType constant changes which rows
     * match.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}
