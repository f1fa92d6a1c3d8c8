/*
 * Manages password policy profiles and their ties to user groups through Spring-managed
 * transactions. Stored user profiles are validated and persisted here, merged with the built-in
 * enum profiles for listing, and assigned to groups either as a stored profile or as a built-in
 * one, never both at once. A single global profile row holds one of those two kinds. Per-locale
 * translations of a stored profile's name are saved through a dedicated DAO, and every write that
 * touches a profile, its translations or the global profile invalidates the shared translations
 * cache entry for the affected id so later lookups reload from the database.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.dao.DefaultPasswordPolicyProfileAssignmentDao;
import com.valdador.pwfl.administration.user.security.dao.GlobalPasswordPolicyProfileDao;
import com.valdador.pwfl.administration.user.security.dao.UserPasswordPolicyProfileAssignmentDao;
import com.valdador.pwfl.administration.user.security.dao.UserPasswordPolicyProfileDao;
import com.valdador.pwfl.administration.user.security.dao.UserPasswordPolicyProfileTranslationDao;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class PasswordPolicyServiceImpl implements PasswordPolicyService {

    /**
     * DAO for stored (user-defined) profiles; also used to compute priorities and resolve profiles
     * by id or key.
     */
    private final UserPasswordPolicyProfileDao userProfileDao;

    private final UserPasswordPolicyProfileAssignmentDao userProfileAssignDao;

    private final DefaultPasswordPolicyProfileAssignmentDao defaultProfileAssignDao;

    private final GlobalPasswordPolicyProfileDao globalProfileDao;

    /**
     * Persists per-locale translations of stored profiles; each translation points at its profile
     * through translatedEntity.
     */
    private final UserPasswordPolicyProfileTranslationDao translationDao;

    private final UserGroupFinder groupFinder;

    /**
     * Runs the handwritten HQL used when a translation is not cached.
     */
    private final QueryExecutor queryExecutor;

    /**
     * Shared cache keyed by locale, element type, entity id and field type; each write here
     * invalidates the PASSWORD_POLICY_PROFILE entry for the id it changed.
     */
    private final ConfigElementTranslationsCache configElementTranslationsCache;

    /**
     * Resolves localized message keys for ServiceException texts, filling the id into the message.
     */
    private final MessageHelperBean messageHelper;


    @Override
    @Transactional(readOnly = true)
    public UserPasswordPolicyProfile get(Long id) {
        return userProfileDao.get(id);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PasswordPolicyProfile> getAllPolicies() {
        // Built-in profiles come first in the stream, but the final order is set only by the sort
        // below, using PasswordPolicyProfile's natural ordering.
        Stream<PasswordPolicyProfile> defaultProfileStream = Arrays.stream(DefaultPasswordPolicyProfile.values())
                .map(DefaultPasswordPolicyProfile::getProfile);
        // Each stored profile is wrapped via PasswordPolicyProfile.create so both kinds share one
        // type and can be sorted together.
        Stream<PasswordPolicyProfile> userProfileStream = findAllUserProfiles().stream()
                .map(PasswordPolicyProfile::create);
        // Sorting needs PasswordPolicyProfile to be Comparable, or the sort throws
        // ClassCastException; the result is a mutable LinkedList.
        return Stream.concat(defaultProfileStream, userProfileStream)
                .sorted()
                .collect(Collectors.toCollection(LinkedList::new));
    }

    @Override
    @Transactional(readOnly = true)
    public List<UserPasswordPolicyProfile> findAllUserProfiles() {
        return userProfileDao.getAll();
    }

    @Override
    @Transactional
    public void create(UserPasswordPolicyProfile profile) {
        log.info("Validating new user password profile");
        // Trimming happens before cleaning, so " key " and "key" map to the same stored key; a
        // null key fails here with a NullPointerException before any validation runs.
        profile.setProfileKey(Jsoup.clean(profile.getProfileKey().trim(), Safelist.basic()));
        validateNewProfile(profile);

        // A new profile always goes after every existing one, e.g. with priorities 0, 1 and 4
        // stored it gets 5.
        profile.setPriority(findNextNewPriority());
        // The key is trimmed and passed through Jsoup with the basic safelist before saving, so
        // the stored key can differ from the one given. The uniqueness check in validateNewProfile
        // runs against the cleaned key.
        userProfileDao.save(profile);
        log.info("Created new user password profile [{}] ", profile.getProfileKey());
    }

    /**
     * Spring's Assert throws IllegalArgumentException, so a duplicate key aborts create before the
     * priority is computed or anything is saved.
     */
    private void validateNewProfile(UserPasswordPolicyProfile profile) {
        Assert.isNull(findByProfileKey(profile.getProfileKey()), "Profil o tym kluczu ju\u017c istnieje");
        validateProfile(profile);
    }

    /**
     * The four optional limits are checked only when set, so null means no limit is enforced here;
     * a set value must be at least 1.
     */
    private void validateProfile(UserPasswordPolicyProfile profile) {
        if (profile.getChangePasswordTime() != null) {
            Assert.isTrue(profile.getChangePasswordTime() > 0L, "Okres zmiany has\u0142a nie mo\u017ce by\u0107 mniejszy lub r\u00f3wny 0");
        }
        if (profile.getBlockAfterLoginAttempts() != null) {
            Assert.isTrue(profile.getBlockAfterLoginAttempts() > 0L, "Okres zmiany has\u0142a nie mo\u017ce by\u0107 mniejszy lub r\u00f3wny 0");
        }
        if (profile.getUnblockAfter() != null) {
            Assert.isTrue(profile.getUnblockAfter() > 0L, "Okres zmiany has\u0142a nie mo\u017ce by\u0107 mniejszy lub r\u00f3wny 0");
        }
        if (profile.getNumberOfRememberedBackPasswords() != null) {
            Assert.isTrue(profile.getNumberOfRememberedBackPasswords() > 0L, "Liczba zapami\u0119tywanych hase\u0142 wstecz nie mo\u017ce by\u0107 mniejsza lub r\u00f3wna 0");
        }
        // Both length bounds must reach 4 and max must not be below min, e.g. min 8 with max 6
        // fails on the third check even though each passes alone.
        Assert.isTrue(profile.getMinPasswordLength() >= 4L, "Minimalna d\u0142ugo\u015b\u0107 has\u0142a nie mo\u017ce by\u0107 mniejsza od 4");
        Assert.isTrue(profile.getMaxPasswordLength() >= 4L, "Maksymalna d\u0142ugo\u015b\u0107 has\u0142a nie mo\u017ce by\u0107 mniejsza od 4");
        Assert.isTrue(profile.getMaxPasswordLength() >= profile.getMinPasswordLength(),
                "Maksymalana d\u0142ugo\u015b\u0107 has\u0142a nie mo\u017ce by\u0107 mniejsza od minimalnej d\u0142ugo\u015bci has\u0142a");
    }

    private UserPasswordPolicyProfile findByProfileKey(String profileKey) {
        // Matches the key exactly as given, so callers must pass the already cleaned key to
        // compare against stored keys.
        return userProfileDao.findOneByProperty("profileKey", profileKey);
    }

    private Long findNextNewPriority() {
        // With the criteria ordered by priority descending, the profile findOne returns is the one
        // whose priority the new profile follows.
        DetachedCriteria criteria = DetachedCriteria.forClass(UserPasswordPolicyProfile.class);
        criteria.addOrder(Order.desc("priority"));
        UserPasswordPolicyProfile lastProfile = userProfileDao.findOne(criteria);
        if (lastProfile != null) {
            return lastProfile.getPriority() + 1L;
        } else {
            // An empty table starts priorities at 0.
            return 0L;
        }
    }

    @Override
    @Transactional
    public void remove(Long profileId) {
        // An unknown id is reported as IllegalArgumentException rather than ServiceException.
        final UserPasswordPolicyProfile profile = userProfileDao.get(profileId);
        if (profile == null) {
            throw new IllegalArgumentException("Profile " + profileId + " does not exist");
        }

        // The key is read before deletion so the log line can still name the profile.
        String profileKey = profile.getProfileKey();
        userProfileDao.delete(profile);
        // Drops cached translations for the deleted profile's id so no stale name is served for
        // it.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.PASSWORD_POLICY_PROFILE, profile.getId());
        log.info("User password profile [{}] has been removed", profileKey);
    }

    @Override
    @Transactional
    public void update(UserPasswordPolicyProfile profile) {
        // Unlike create, update validates the numeric limits only; the key is cleaned afterwards
        // and is not checked for uniqueness.
        validateProfile(profile);
        profile.setProfileKey(Jsoup.clean(profile.getProfileKey().trim(), Safelist.basic()));
        userProfileDao.update(profile);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.PASSWORD_POLICY_PROFILE, profile.getId());
        log.info("User password profile [{}] updated", profile.getProfileKey());
    }

    @Override
    @Transactional(readOnly = true)
    public List<UserPasswordPolicyProfileAssignment> getAllUserAssignments() {
        return userProfileAssignDao.getAll();
    }

    @Override
    @Transactional(readOnly = true)
    public UserPasswordPolicyProfileAssignment getUserAssignmentForGroup(Long groupId) {
        // The property path reaches through the group relation, so this matches on the group's
        // objectId, not on an assignment id.
        return userProfileAssignDao.findOneByProperty("group.objectId", groupId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<DefaultPasswordPolicyProfileAssignment> getAllDefaultAssignments() {
        return defaultProfileAssignDao.getAll();
    }

    @Override
    @Transactional(readOnly = true)
    public DefaultPasswordPolicyProfileAssignment getDefaultAssignmentForGroup(Long groupId) {
        return defaultProfileAssignDao.findOneByProperty("group.objectId", groupId);
    }

    @Override
    @Transactional
    public void assignDefaultProfileForGroup(Long groupId, DefaultPasswordPolicyProfile defaultProfile) {
        //we always remove user profile if assigning default profile, there can be only one assignment to the group
        removeUserProfilesForGroup(groupId);
        // After the user assignment is removed, an existing default assignment is reused and only
        // its profile swapped, so a group keeps at most one default assignment row.
        DefaultPasswordPolicyProfileAssignment currentAssignment = getDefaultAssignmentForGroup(groupId);
        if (currentAssignment != null) {
            currentAssignment.setDefaultProfile(defaultProfile);
            defaultProfileAssignDao.update(currentAssignment);
            log.info("Default password profile [{}] has been assigned to group with objectId {}", defaultProfile.name(), groupId);
        } else {
            // The group entity is loaded through the finder only when a new assignment row is
            // needed.
            DefaultPasswordPolicyProfileAssignment newAssignment = DefaultPasswordPolicyProfileAssignment.builder()
                    .group(groupFinder.get(groupId))
                    .defaultProfile(defaultProfile)
                    .build();
            defaultProfileAssignDao.save(newAssignment);
            log.info("Created assignment of default password profile [{}] to group with objectId {}", defaultProfile.name(), groupId);
        }
    }

    @Override
    @Transactional
    public void assignUserProfileForGroup(Long groupId, Long userProfileId) {
        //we always remove default profile if assigning user profile, there can be only one assignment to the group
        removeDefaultProfilesForGroup(groupId);
        // The profile is loaded by id without a null check; a missing id leaves userProfile null,
        // and the log call below then fails on getProfileKey.
        UserPasswordPolicyProfile userProfile = userProfileDao.get(userProfileId);
        // Reusing an existing assignment row keeps one user assignment per group; otherwise a new
        // one is built for the group.
        UserPasswordPolicyProfileAssignment currentAssignment = getUserAssignmentForGroup(groupId);
        if (currentAssignment != null) {
            currentAssignment.setUserProfile(userProfile);
            userProfileAssignDao.update(currentAssignment);
            log.info("User password profile [{}] has been assigned to group with objectId {}", userProfile.getProfileKey(), groupId);
        } else {
            UserPasswordPolicyProfileAssignment newAssignment = UserPasswordPolicyProfileAssignment.builder()
                    .group(groupFinder.get(groupId))
                    .userProfile(userProfile)
                    .build();
            userProfileAssignDao.save(newAssignment);
            log.info("Created assignment of user password profile [{}] to group with objectId {}", userProfile.getProfileKey(), groupId);
        }
    }

    @Override
    @Transactional
    public void removeProfileForGroup(Long groupId) {
        // Clears both kinds of assignment, so afterwards the group has none of either.
        removeUserProfilesForGroup(groupId);
        removeDefaultProfilesForGroup(groupId);
    }

    private void removeUserProfilesForGroup(Long groupId) {
        // Criteria query rather than findOneByProperty so that every matching row is deleted,
        // covering the case of more than one assignment for the group.
        DetachedCriteria userProfileCriteria = DetachedCriteria.forClass(UserPasswordPolicyProfileAssignment.class);
        userProfileCriteria.add(Restrictions.eq("group.objectId", groupId));
        userProfileAssignDao.findByCriteria(userProfileCriteria).forEach(profile -> {
            // Key and group are captured before delete so the log line does not need the deleted
            // entity.
            String profileKey = profile.getUserProfile().getProfileKey();
            UserGroup group = profile.getGroup();
            userProfileAssignDao.delete(profile);
            log.info("Removed user password profile assignment [{}] for group with objectId {}", profileKey, group.getObjectId());
        });
    }

    private void removeDefaultProfilesForGroup(Long groupId) {
        DetachedCriteria defaultProfileCriteria = DetachedCriteria.forClass(DefaultPasswordPolicyProfileAssignment.class);
        defaultProfileCriteria.add(Restrictions.eq("group.objectId", groupId));
        // Same pattern as for user assignments: all matching default rows for the group are
        // removed one by one.
        defaultProfileAssignDao.findByCriteria(defaultProfileCriteria).forEach(profile -> {
            DefaultPasswordPolicyProfile defaultProfile = profile.getDefaultProfile();
            UserGroup group = profile.getGroup();
            defaultProfileAssignDao.delete(profile);
            log.info("Removed default password profile assignment [{}] for group with objectId {}", defaultProfile.name(), group.getObjectId());
        });
    }

    @Override
    @Transactional(readOnly = true)
    public GlobalPasswordPolicyProfile getGlobalProfile() {
        // Only the first row is used; extra rows are logged as an error but still returned past,
        // and an empty table yields null.
        List<GlobalPasswordPolicyProfile> globalProfiles = globalProfileDao.getAll();
        if (!globalProfiles.isEmpty()) {
            if (globalProfiles.size() > 1) {
                log.error("There are more than one global password policy profiles");
            }
            return globalProfiles.get(0);
        }
        return null;
    }

    @Override
    @Transactional
    public void assignGlobalProfile(DefaultPasswordPolicyProfile defaultProfile, UserPasswordPolicyProfile userProfile) {
        // Together these two asserts require exactly one of the two profiles, e.g. both null or
        // both set throws IllegalArgumentException.
        Assert.isTrue(defaultProfile != null || userProfile != null, "One of the profiles must be an instance");
        Assert.isTrue(defaultProfile == null || userProfile == null, "Cannot assign default and user profile at the same time");

        List<GlobalPasswordPolicyProfile> globalProfiles = globalProfileDao.getAll();
        if (globalProfiles.isEmpty()) {
            // With no global row yet, one is created; the unused kind is stored as null.
            GlobalPasswordPolicyProfile entity = GlobalPasswordPolicyProfile.builder()
                    .defaultProfile(defaultProfile)
                    .userProfile(userProfile)
                    .build();
            globalProfileDao.save(entity);
            log.info("Created new global password profile with id {}", entity.getId());
        } else {
            // Both fields are overwritten on the first row, so assigning one kind clears the
            // other.
            GlobalPasswordPolicyProfile entity = globalProfiles.get(0);
            entity.setDefaultProfile(defaultProfile);
            entity.setUserProfile(userProfile);
            globalProfileDao.update(entity);
            // Invalidation uses the global row's own id, not the id of the assigned profile.
            configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.PASSWORD_POLICY_PROFILE, entity.getId());
            log.info("Updated new global password profile with id {}", entity.getId());
        }
    }

    @Override
    @Transactional
    public void removeGlobalProfile() {
        // Deletes every global row, not just the first, and invalidates the cache per deleted id.
        globalProfileDao.getAll().forEach(profile -> {
            Long id = profile.getId();
            globalProfileDao.delete(profile);
            configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.PASSWORD_POLICY_PROFILE, profile.getId());
            log.info("Removed global profile with id {}", id);
        });
    }

    @Override
    @Transactional(readOnly = true)
    public List<UserPasswordPolicyProfileTranslation> getPasswordPolicyTranslationsForLocale(Locale locale, String... joins) {
        // The varargs joins are passed straight to the DAO lookup.
        return translationDao.findByLocale(locale, joins);
    }

    @Override
    @Transactional
    public void deletePasswordPolicyTranslationsForLocale(Locale locale) {
        // Removes each translation for the locale one at a time; no cache invalidation is done
        // here.
        translationDao.findByLocale(locale)
                .forEach(translationDao::delete);
    }

    @Override
    @Transactional
    public Long addPasswordPolicyTranslation(Long policyProfileId, UserPasswordPolicyProfileTranslation userProfileTranslation) {
        // The owning profile is looked up from policyProfileId only when the translation does not
        // already carry one; a preset entity wins over the id argument.
        if (userProfileTranslation.getTranslatedEntity() == null) {
            final UserPasswordPolicyProfile userProfile = userProfileDao.get(policyProfileId);
            if (userProfile == null) {
                throw new ServiceException(messageHelper.getMessage("Polityka_hasel_nie_istnieje", policyProfileId));
            }
            userProfileTranslation.setTranslatedEntity(userProfile);
        }

        // Validation runs after the entity is resolved, so the duplicate check sees the final
        // owner.
        validateTranslation(userProfileTranslation);
        // The returned id comes from the DAO save; the cache for the owning profile is invalidated
        // after saving.
        Long translationId = translationDao.save(userProfileTranslation);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.PASSWORD_POLICY_PROFILE,
                userProfileTranslation.getTranslatedEntity().getId());
        return translationId;
    }

    @Override
    @Transactional
    public void updatePasswordPolicyTranslation(Long id, String newValue) {
        // An unknown id throws ServiceException with a localized message rather than returning
        // silently.
        final UserPasswordPolicyProfileTranslation userProfileTranslation = translationDao.get(id);
        if (userProfileTranslation == null) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_polityki_hasel_nie_istnieje", id));
        }

        userProfileTranslation.setValue(newValue);
        // Merge writes the changed value; the owner's id is then used to drop its cached
        // translations.
        translationDao.merge(userProfileTranslation);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.PASSWORD_POLICY_PROFILE,
                userProfileTranslation.getTranslatedEntity().getId());
    }

    @Override
    @Transactional
    public void deletePasswordPolicyTranslation(Long id) {
        final UserPasswordPolicyProfileTranslation userProfileTranslation = translationDao.get(id);
        if (userProfileTranslation == null) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_polityki_hasel_nie_istnieje", id));
        }

        // The owner id is read from the entity after delete, which only needs the in-memory
        // object.
        translationDao.delete(userProfileTranslation);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.PASSWORD_POLICY_PROFILE,
                userProfileTranslation.getTranslatedEntity().getId());
    }

    @Override
    @Transactional(readOnly = true)
    public String getPasswordPolicyTranslation(Long entityId, TranslatedFieldType fieldType) {
        // Uses the locale bound to the current thread by Spring, falling through to the
        // three-argument form.
        return getPasswordPolicyTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    @Override
    @Transactional(readOnly = true)
    public String getPasswordPolicyTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // The database query is passed as a supplier, so it runs only when the cache calls it
        // rather than on every lookup.
        return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.PASSWORD_POLICY_PROFILE, entityId, fieldType,
                () -> getPasswordPolicyTranslationFromBase(entityId, fieldType, locale));
    }

    @Override
    public void removeAllProfileAssignments() {
        // Deletes every default assignment first, then every user assignment, leaving all groups
        // unassigned.
        getAllDefaultAssignments().forEach(defaultProfileAssignDao::delete);
        getAllUserAssignments().forEach(userProfileAssignDao::delete);
    }

    private String getPasswordPolicyTranslationFromBase(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // Correlated subquery on the outer profile p: it picks the translation for the given
        // locale and field type of that profile.
        String hqlQueryTranslation = "SELECT pt.value FROM UserPasswordPolicyProfileTranslation pt WHERE pt.translatedEntity = p " +
                "AND pt.locale=:locale AND pt.translatedFieldType=:fieldType";
        // COALESCE falls back to the profile's own column when no translation exists, e.g. a
        // missing translation for NAME yields p.profileKey.
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " + getPasswordPolicyColumnNameForFieldType(fieldType) +
                ") FROM UserPasswordPolicyProfile p WHERE p.id=:entityId";

        final Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", entityId);
        // Only the language part is matched, so Locale pl_PL is queried as "pl".
        query.setString("locale", locale.getLanguage());
        // The field type is compared as its toString text against the stored translatedFieldType.
        query.setString("fieldType", fieldType.toString());

        // The single row per profile id is read; when both translation and column are null the
        // result is an empty string.
        return Optional.ofNullable((String) query.list().get(0)).orElse("");
    }

    /**
     * The returned text is spliced into HQL, so it must be a property path of the alias p; only
     * NAME is supported, any other type throws ServiceException.
     */
    private String getPasswordPolicyColumnNameForFieldType(TranslatedFieldType fieldType) {
        if (TranslatedFieldType.NAME == fieldType) {
            return "p.profileKey";
        } else {
            throw new ServiceException("Wrong translated field type - " + fieldType.name() + " for PasswordPolicy entity");
        }
    }

    private void validateTranslation(UserPasswordPolicyProfileTranslation userProfileTranslation) {
        // A translation needs both an owning profile and a field type; either missing throws with
        // a generic required-field message.
        if (userProfileTranslation.getTranslatedEntity() == null || userProfileTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }

        // Rejects a second translation matching an existing one by the DAO's rule, reporting the
        // owning profile's id.
        if (translationDao.translationExists(userProfileTranslation)) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_polityki_hasel_juz_istnieje",
                    userProfileTranslation.getTranslatedEntity().getId()));
        }
    }
}
