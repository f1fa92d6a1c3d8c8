/*
 * Contract for storing password policy profiles, binding them to groups or globally, and
 * translating profile fields per locale. User-defined UserPasswordPolicyProfile records have
 * create, update and remove operations. DefaultPasswordPolicyProfile values appear here only as
 * arguments to the assign methods. PasswordPolicyResolverService reads the per-group lookups and
 * getGlobalProfile to settle which profile a user gets.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;

import java.util.List;
import java.util.Locale;

public interface PasswordPolicyService {
    List<PasswordPolicyProfile> getAllPolicies();

    List<UserPasswordPolicyProfile> findAllUserProfiles();
    UserPasswordPolicyProfile get(Long object);
    void create(UserPasswordPolicyProfile profile);
    void remove(Long profileId);
    void update(UserPasswordPolicyProfile profile);

    List<UserPasswordPolicyProfileAssignment> getAllUserAssignments();
    /**
     * PasswordPolicyResolverService asks this first for each group and prefers a non-null result
     * over getDefaultAssignmentForGroup; a null result means no user-profile assignment for that
     * group.
     */
    UserPasswordPolicyProfileAssignment getUserAssignmentForGroup(Long groupId);
    List<DefaultPasswordPolicyProfileAssignment> getAllDefaultAssignments();
    /**
     * Consulted by the resolver only when the group has no user-profile assignment; a null result
     * means the group contributes no profile.
     */
    DefaultPasswordPolicyProfileAssignment getDefaultAssignmentForGroup(Long groupId);

    void assignDefaultProfileForGroup(Long groupId, DefaultPasswordPolicyProfile profile);

    void assignUserProfileForGroup(Long groupId, Long userProfileId);

    void removeProfileForGroup(Long groupId);

    /**
     * The resolver falls back to this when no group yields a profile. Within it, a set default
     * profile is used ahead of the user profile, and a null result leaves the user with no
     * profile.
     */
    GlobalPasswordPolicyProfile getGlobalProfile();
    /**
     * Takes both kinds of profile; the resolver reads the default one first and uses the user
     * profile when no default is set.
     */
    void assignGlobalProfile(DefaultPasswordPolicyProfile defaultProfile, UserPasswordPolicyProfile userProfile);
    void removeGlobalProfile();

    List<UserPasswordPolicyProfileTranslation> getPasswordPolicyTranslationsForLocale(Locale locale, String... fields);

    void deletePasswordPolicyTranslationsForLocale(Locale locale);

    Long addPasswordPolicyTranslation(Long id, UserPasswordPolicyProfileTranslation translation);

    void updatePasswordPolicyTranslation(Long translatedProfileId, String value);

    void deletePasswordPolicyTranslation(Long translatedProfileId);

    String getPasswordPolicyTranslation(Long id, TranslatedFieldType translatedFieldType);

    String getPasswordPolicyTranslation(Long id, TranslatedFieldType translatedFieldType, Locale locale);

    void removeAllProfileAssignments();
}
