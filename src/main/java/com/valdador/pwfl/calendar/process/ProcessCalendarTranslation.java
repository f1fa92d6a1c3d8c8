/*
 * Stores one translated text of a process calendar: a row in pm_proc_cal_translations with a
 * locale string, a value of up to 1024 characters, the calendar it belongs to and the field that
 * the text translates.
 */
package com.valdador.pwfl.calendar.process;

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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "pm_proc_cal_translations")
@EqualsAndHashCode
@ToString
@SequenceGenerator(name = "pm_proc_cal_tr_id_seq", sequenceName = "pm_proc_cal_tr_id_seq")
public class ProcessCalendarTranslation {

    /**
     * Property name of the calendar association, to pass as a join name to queries such as the
     * DAO's findByLocale.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_proc_cal_tr_id_seq")
    private Long id;
    private String locale;
    @Column(length = 1024)
    private String value;

    /**
     * Loaded lazily. Lombok's equals, hashCode and toString include this field, so calling them
     * touches the calendar.
     */
    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private ProcessCalendarEntity translatedEntity;

    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}
