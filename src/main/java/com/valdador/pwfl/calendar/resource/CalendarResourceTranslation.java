/*
 * Persists one translated text value for a single field of a calendar resource in one locale,
 * stored in the pm_cal_res_translations table with ids drawn from its own sequence.
 */
package com.valdador.pwfl.calendar.resource;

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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Table(name = "pm_cal_res_translations")
@SequenceGenerator(name = "pm_cal_res_tr_id_seq", sequenceName = "pm_cal_res_tr_id_seq")
public class CalendarResourceTranslation {

    /**
     * Equals the translatedEntity field name, so callers can pass it as a join path to
     * findByLocale to fetch the owning resource with the query.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_cal_res_tr_id_seq")
    private Long id;
    /**
     * Lookups compare this against Locale.getLanguage(), so only rows holding a bare language code
     * are found by them.
     */
    private String locale;
    @Column(length = 1024)
    private String value;
    /**
     * Loaded lazily unless the DAO query adds a fetch join for it.
     */
    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private CalendarResourceEntity translatedEntity;
    /**
     * Stored by enum name; the lookup query binds fieldType.toString(), which matches the name
     * unless the enum overrides toString.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}
