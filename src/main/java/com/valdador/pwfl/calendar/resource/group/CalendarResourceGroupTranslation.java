/*
 * JPA entity holding one translated value for one field (name or description) of a calendar
 * resource group in one locale. Rows take their ids from their own sequence.
 */
package com.valdador.pwfl.calendar.resource.group;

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

@Entity
@Table(name = "pm_cal_res_group_translations")
@SequenceGenerator(name = "pm_cal_res_gr_tr_id_seq", sequenceName = "pm_cal_res_gr_tr_id_seq")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@Builder
public class CalendarResourceGroupTranslation {

    /**
     * Path name for fetch-joining the translated group. It matches the translatedEntity field.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_cal_res_gr_tr_id_seq")
    private Long id;

    /**
     * The DAO compares this with Locale.getLanguage() when reading, so only the language code
     * matches there.
     */
    private String locale;

    /**
     * The column holds at most 1024 characters.
     */
    @Column(length = 1024)
    private String value;

    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private CalendarResourceGroupEntity translatedEntity;

    /**
     * Stored as the enum constant's name and required.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}
