/*
 * Picks the password policy profile that applies to a user and checks candidate passwords against
 * it. Resolution tries group assignments first, taking the smallest profile under
 * PasswordPolicyProfile's ordering when several groups have one, then the global profile, then
 * nothing. The profile found feeds BlockedUserService's lockout rules. It is also what
 * validatePasswordFulfillingRequirements checks against, rejecting a failing password with an
 * IllegalArgumentException that carries a localized message.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.dictionary.password.DictionaryPassword;
import com.valdador.pwfl.administration.user.security.dictionary.password.DictionaryPasswordService;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class PasswordPolicyResolverService {

    private final PasswordPolicyService passwordPolicyService;

    private final UserService userService;

    private final MessageHelperBean messageHelper;

    private final DictionaryPasswordService dictionaryPasswordService;

    @Transactional
    public Optional<PasswordPolicyProfile> getForUser(Long userId) {
        // The groups association is requested because getGroupSpecifiedProfile walks
        // user.getGroups(). A missing user makes Assert.notNull throw IllegalArgumentException.
        User user = userService.getUser(userId ,"groups");
        Assert.notNull(user, "User "+userId+" not found");
        return getForUser(user);
    }

    @Transactional
    public Optional<PasswordPolicyProfile> getForUser(User user) {
        Optional<PasswordPolicyProfile> groupProfile = getGroupSpecifiedProfile(user);
        if (groupProfile.isPresent()) {
            log.info("Found password profile [{}] assigned for user {}", groupProfile.get(), user.getUserName());
            return groupProfile;
        }
        log.info("Not found password profile assigned for user {}", user.getUserName());
        // Fallback when no group gives a profile: a global default profile is returned as is,
        // otherwise the global user profile is wrapped with PasswordPolicyProfile.create. With no
        // global assignment the result is empty, and BlockedUserService then never auto-blocks and
        // lifts automatic blocks at once.
        GlobalPasswordPolicyProfile globalAssignment = passwordPolicyService.getGlobalProfile();
        if (globalAssignment != null) {
            if (globalAssignment.getDefaultProfile() != null) {
                PasswordPolicyProfile profile = globalAssignment.getDefaultProfile().getProfile();
                log.info("Found global default password profile [{}]", profile.getProfileKey());
                return Optional.of(profile);
            } else {
                UserPasswordPolicyProfile profile = globalAssignment.getUserProfile();
                log.info("Found global user password profile [{}]", profile.getProfileKey());
                return Optional.of(PasswordPolicyProfile.create(profile));
            }
        }
        log.info("Global password profile not found");
        return Optional.empty();
    }

    /**
     * Within one group a user-profile assignment beats a default assignment, and groups with
     * neither map to null and are filtered out. Across groups the minimum under compareTo wins. A
     * user with no assigned groups gets an empty Optional.
     */
    private Optional<PasswordPolicyProfile> getGroupSpecifiedProfile(User user) {
        return user.getGroups()
                .stream()
                .map(group -> {
                    final Long groupId = group.getObjectId();
                    UserPasswordPolicyProfileAssignment userAssignment = passwordPolicyService.getUserAssignmentForGroup(groupId);
                    if (userAssignment != null) {
                        return PasswordPolicyProfile.create(userAssignment.getUserProfile());
                    }
                    DefaultPasswordPolicyProfileAssignment defaultAssignment = passwordPolicyService.getDefaultAssignmentForGroup(groupId);
                    if (defaultAssignment != null) {
                        return defaultAssignment.getDefaultProfile().getProfile();
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .min(PasswordPolicyProfile::compareTo);
    }

    /**
     * Checks run in a fixed order and the first failing one throws IllegalArgumentException with
     * its message. Length bounds are inclusive: with min 8 and max 20, lengths 8 through 20 pass.
     * Each message is built before its check, even when the check passes.
     */
    public void validatePasswordFulfillingRequirements(PasswordPolicyProfile profile, String password) {
        Assert.isTrue(profile.getMinPasswordLength() <= password.length(), messageHelper.getMessage("Haslo_jest_zbyt_krotkie", profile.getMinPasswordLength()));
        Assert.isTrue(profile.getMaxPasswordLength() >= password.length(), messageHelper.getMessage("Haslo_jest_zbyt_dlugie", profile.getMaxPasswordLength()));
        if (profile.isRequireNumbers()) {
            // matches needs the whole string to fit, so the surrounding .* make this mean at least
            // one digit anywhere: "abc1" passes and "abcd" fails.
            Assert.isTrue(password.matches(".*\\d+.*") , messageHelper.getMessage("Haslo_musi_posiadac_przynajmniej_jedna_cyfre"));
        }
        if (profile.isRequireVariableLetterSize()) {
            Assert.isTrue(hasVariableLetterSize(password), messageHelper.getMessage("Haslo_musi_skladac_sie_z_wielkich_i_malych_liter"));
        }
        // Spaces are rejected under every profile. This runs before the special-character check,
        // so a space can never be what satisfies that check.
        Assert.isTrue(!password.contains(" "), messageHelper.getMessage("Haslo_nie_moze_zawierac_spacji"));
        if (profile.isRequireSpecialCharacters()) {
            Assert.isTrue(hasSpecialCharacters(password), messageHelper.getMessage("Haslo_musi_posiadac_przynajmniej_jeden_znak_specjalny"));
        }
        if (profile.isCheckPasswordAgainstDictionary()) {
            // The password is wrapped in DictionaryPassword and looked up as is. A hit throws the
            // same exception type that the Assert checks use.
            if (dictionaryPasswordService.exists(new DictionaryPassword(password))) {
                throw new IllegalArgumentException(messageHelper.getMessage("Haslo_jest_podatne_na_atak_slownikowy"));
            }
        }
    }

    /**
     * True only when there is at least one uppercase and one lowercase letter, so "abC" passes and
     * "ABC1" fails; non-letters are skipped.
     */
    private boolean hasVariableLetterSize(String password) {
        boolean hasUppercase = false;
        boolean hasLowercase = false;
        // Walks the password one char at a time; an empty password has no chars, so both flags
        // stay false.
        for (final char letter : password.toCharArray()) {
            if (Character.isLetter(letter)) {
                if (Character.isUpperCase(letter)) {
                    hasUppercase = true;
                }
                if (Character.isLowerCase(letter)) {
                    hasLowercase = true;
                }
            }
        }
        return hasUppercase && hasLowercase;
    }

    /**
     * Any char that is neither a letter nor a digit counts, for example '!' or '_'.
     * Character.isLetter covers non-ASCII letters, so 'é' is not special.
     */
    private boolean hasSpecialCharacters(String password) {
        for (char letterCharacter : password.toCharArray()) {
            if (!Character.isLetter(letterCharacter) && !Character.isDigit(letterCharacter)) {
                return true;
            }
        }
        return false;
    }
}
