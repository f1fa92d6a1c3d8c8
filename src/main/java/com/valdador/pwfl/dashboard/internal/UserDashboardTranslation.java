/*
 * Maps one translated text of a dashboard to a row of pm_dashboard_translations. Each row holds a
 * locale, a value of up to 1024 characters, which dashboard field it translates, and a lazy
 * many-to-one link to the owning UserDashboard through the translated_entity_id column.
 */
package com.valdador.pwfl.dashboard.internal;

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
@Table(name = "pm_dashboard_translations")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class UserDashboardTranslation {
    private static final String SEQ = "pm_dashboard_tr_id_seq";
    /**
     * Equals the name of the translatedEntity field, so it can be used wherever that attribute
     * must be named by string.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    /**
     * The generator name and the database sequence name are the same string, SEQ.
     */
    @Id
    @Column(nullable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    private String locale;

    @Column(length = 1024)
    private String value;

    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private UserDashboard translatedEntity;

    /**
     * Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}
