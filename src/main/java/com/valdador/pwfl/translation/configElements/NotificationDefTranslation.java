/*
 * JPA entity holding one translated value for one field of a notification definition, in one
 * locale. The field is identified by translatedFieldType and the row is linked through
 * translated_entity_id.
 */
package com.valdador.pwfl.translation.configElements;

import com.valdador.pwfl.notification.NotificationDefTable;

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

@Table(name = "pm_notificationdef_tr")
@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class NotificationDefTranslation {

    private static final String SEQ = "pm_notificationdef_tr_id_seq";
    /**
     * Equals the name of the translatedEntity field; it must be changed together with that field.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    @Column(nullable = false)
    private Long id;
    private String locale;
    /**
     * Values longer than 1024 characters don't fit the column.
     */
    @Column(length = 1024)
    private String value;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "translated_entity_id")
    private NotificationDefTable translatedEntity;

    /**
     * Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable;
     * the value is required.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;
}
