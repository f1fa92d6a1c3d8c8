/*
 * JPA entity storing one translated string for one field of an external calendar in one locale.
 * Ids come from their own sequence, and each row points back to its calendar through a lazily
 * loaded many-to-one link.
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
@Table(name = "pm_external_cal_translations")
@SequenceGenerator(name = "pm_ext_cal_tr_id_seq", sequenceName = "pm_ext_cal_tr_id_seq")
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ExternalCalendarTranslation {

    /**
     * Matches the name of the translatedEntity field, so it can be passed to findByLocale as a
     * fetch-join path.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_ext_cal_tr_id_seq")
    private Long id;

    private String locale;

    /**
     * The column holds translated text of up to 1024 characters.
     */
    @Column(length = 1024)
    private String value;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "translated_entity_id")
    private ExternalCalendarEntity translatedEntity;

    /**
     * Stored by constant name and required, so a row without a field type cannot be saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;

}
