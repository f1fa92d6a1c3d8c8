/*
 * JPA entity storing one locale-specific translated value of one field of a scheduled task
 * category. Rows link to the category through the translated_entity_id column, which is loaded
 * lazily.
 */
package com.valdador.pwfl.translation.configElements;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;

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
@Table(name = "pm_scheduled_tasks_cat_tr")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class ScheduledTaskCategoryTranslation {

    private static final String SEQ = "pm_scheduledtaskscat_tr_id_seq";
    /**
     * Matches the translatedEntity field's name and must stay in step with it.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    /**
     * The id comes from the database sequence named by SEQ, through the generator declared with
     * the same name.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    @Column(nullable = false)
    private Long id;
    private String locale;
    @Column(length = 1024)
    private String value;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "translated_entity_id")
    private ScheduledTaskCategory translatedEntity;

    /**
     * Persisted as the constant's name and never null; renaming an enum constant breaks rows
     * already stored.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;

}
