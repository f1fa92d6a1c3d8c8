/*
 * JPA entity with one translated value per locale and field of a user password policy profile.
 * Each row points to its profile through translated_entity_id, and the translated field kind is
 * stored by name.
 */
package com.valdador.pwfl.translation.configElements;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;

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

@Table(name = "pm_userpasswordpolicyprof_tr")
@Entity
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class UserPasswordPolicyProfileTranslation {

    private static final String SEQ = "pm_userpasswpolprof_tr_id_seq";
    /**
     * Holds the literal name of the translatedEntity field, so renaming that field requires
     * updating this constant.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    @Column(nullable = false)
    private Long id;
    private String locale;
    /**
     * The column is 1024 characters long, which limits the length of a translated value.
     */
    @Column(length = 1024)
    private String value;

    /**
     * Lazily fetched, so reading the profile's state outside an open persistence context may fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "translated_entity_id")
    private UserPasswordPolicyProfile translatedEntity;

    /**
     * Stored by the enum constant's name and required; renaming a constant orphans existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;

}
