/*
 * JPA entity for one translated value of one field of a user search view in one locale. It can
 * also turn itself into a ViewTranslationDto, carrying the view's id and name alongside the
 * translation's own data.
 */
package com.valdador.pwfl.translation.configElements;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.view.dto.ViewTranslationDto;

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
@Table(name = "pm_usersearchviews_tr")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class UserSearchViewTranslation {

    private static final String SEQ = "pm_usersearchviews_tr_id_seq";
    /**
     * Equals the name of the translatedEntity field and has to change with it.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    @Column(nullable = false)
    private Long id;
    private String locale;
    /**
     * The column is capped at 1024 characters.
     */
    @Column(length = 1024)
    private String value;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "translated_entity_id")
    private UserSearchViewTable translatedEntity;

    /**
     * Stored as the enum name; it is mandatory, and renaming a constant breaks stored values.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;

    /**
     * Copies the translation's fields into a DTO and flattens the linked view into its id and view
     * name. When no view is linked, both become null rather than throwing. The translation
     * argument itself must not be null. Because translatedEntity is lazily fetched, reading the
     * view name can trigger a load, so call this while the persistence context is open.
     */
    public static ViewTranslationDto to(UserSearchViewTranslation translation) {
       return ViewTranslationDto.builder()
               .id(translation.getId())
               .locale(translation.getLocale())
               .value(translation.getValue())
               .translatedViewId(translation.getTranslatedEntity() != null ? translation.getTranslatedEntity().getId() : null)
               .translatedViewName(translation.getTranslatedEntity() != null ? translation.getTranslatedEntity().getViewName() : null)
               .translatedFieldType(translation.getTranslatedFieldType())
               .build();
    }

}
