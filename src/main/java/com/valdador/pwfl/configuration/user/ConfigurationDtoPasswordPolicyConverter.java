/*
 * Copies a user password policy profile to and from its export DTO, including length limits,
 * complexity requirements, lockout settings and priority. Both directions list the same fields in
 * the same order, so adding a policy setting means editing both methods. The only difference
 * between the directions lies in the two boolean checks at the end. The entity exposes them
 * through is-getters, and they are null-guarded when read from the DTO.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoPasswordPolicy;

import java.util.Objects;

public class ConfigurationDtoPasswordPolicyConverter {
    /**
     * The profile key goes to the DTO constructor and identifies the policy. All other values are
     * copied with their getter types unchanged.
     */
    public static ConfigurationDtoPasswordPolicy convertToDto(UserPasswordPolicyProfile profile) {
        ConfigurationDtoPasswordPolicy dto = new ConfigurationDtoPasswordPolicy(profile.getProfileKey());
        dto.setChangePasswordTime(profile.getChangePasswordTime());
        dto.setMinPasswordLength(profile.getMinPasswordLength());
        dto.setMaxPasswordLength(profile.getMaxPasswordLength());
        dto.setRequireVariableLetterSize(profile.getRequireVariableLetterSize());
        dto.setRequireNumbers(profile.getRequireNumbers());
        dto.setRequireSpecialCharacters(profile.getRequireSpecialCharacters());
        dto.setNumberOfRememberedBackPasswords(profile.getNumberOfRememberedBackPasswords());
        dto.setBlockAfterLoginAttempts(profile.getBlockAfterLoginAttempts());
        dto.setUnblockAfter(profile.getUnblockAfter());
        dto.setSendUnblockingEmail(profile.getSendUnblockingEmail());
        dto.setPriority(profile.getPriority());
        dto.setForcePassChange(profile.getForcePassChange());
        dto.setAllowUniversalPasswordLogin(profile.getAllowUniversalPasswordLogin());
        // The dictionary and MFA flags come from is-style getters on the entity, unlike the other
        // settings, which use get-style getters.
        dto.setCheckPasswordAgainstDictionary(profile.isCheckPasswordAgainstDictionary());
        dto.setRequireMFA(profile.isRequireMFA());
        return dto;
    }

    /**
     * Creates a new profile with the no-arg constructor and sets the key explicitly. Every value
     * except the two flags below goes straight from the DTO getter to the entity setter.
     */
    public static UserPasswordPolicyProfile convertToEntity(ConfigurationDtoPasswordPolicy dto) {
        UserPasswordPolicyProfile profile = new UserPasswordPolicyProfile();
        profile.setProfileKey(dto.getProfileKey());
        profile.setChangePasswordTime(dto.getChangePasswordTime());
        profile.setMinPasswordLength(dto.getMinPasswordLength());
        profile.setMaxPasswordLength(dto.getMaxPasswordLength());
        profile.setRequireVariableLetterSize(dto.getRequireVariableLetterSize());
        profile.setRequireNumbers(dto.getRequireNumbers());
        profile.setRequireSpecialCharacters(dto.getRequireSpecialCharacters());
        profile.setNumberOfRememberedBackPasswords(dto.getNumberOfRememberedBackPasswords());
        profile.setBlockAfterLoginAttempts(dto.getBlockAfterLoginAttempts());
        profile.setUnblockAfter(dto.getUnblockAfter());
        profile.setSendUnblockingEmail(dto.getSendUnblockingEmail());
        profile.setPriority(dto.getPriority());
        profile.setForcePassChange(dto.getForcePassChange());
        profile.setAllowUniversalPasswordLogin(dto.getAllowUniversalPasswordLogin());
        // Objects.nonNull guards the unboxing, so a missing flag becomes false instead of throwing
        // NullPointerException. For example, null gives false and TRUE gives true.
        profile.setCheckPasswordAgainstDictionary(Objects.nonNull(dto.getCheckPasswordAgainstDictionary()) && dto.getCheckPasswordAgainstDictionary());
        // Follows the same rule, so imported data with no MFA value yields a profile that does not
        // require MFA.
        profile.setRequireMFA(Objects.nonNull(dto.getRequireMFA()) && dto.getRequireMFA());
        return profile;
    }
}
