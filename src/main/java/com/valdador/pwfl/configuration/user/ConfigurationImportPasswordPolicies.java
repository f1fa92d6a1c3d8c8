/*
 * Imports user-defined password policy profiles, matching each DTO to a stored profile by profile
 * key. A new key creates the profile. An existing key is overwritten field by field only in
 * override mode, and is otherwise left alone with no audit entry. A null or empty list returns at
 * once and leaves stored policies unchanged.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoPasswordPolicy;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class ConfigurationImportPasswordPolicies {

    @Autowired
    private PasswordPolicyService passwordPolicyService;

    @Transactional
    public void importConfiguration(List<ConfigurationDtoPasswordPolicy> passwordPoliciesDto, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        if (CollectionUtils.isEmpty(passwordPoliciesDto)) {
            // do not change password policies
            return;
        }

        // Loaded once before the loop, so profiles created in this call are not in the list that
        // later entries are matched against.
        List<UserPasswordPolicyProfile> passwordPoliciesInBase = passwordPolicyService.findAllUserProfiles();
        for (ConfigurationDtoPasswordPolicy policyDto : passwordPoliciesDto) {
            UserPasswordPolicyProfile policy = ConfigurationDtoPasswordPolicyConverter.convertToEntity(policyDto);

            Optional<UserPasswordPolicyProfile> policyInBase = passwordPoliciesInBase.stream().filter(p -> p.getProfileKey().equals(policy.getProfileKey())).findAny();
            if (policyInBase.isPresent()) {
                if (isOverrideMode) {
                    UserPasswordPolicyProfile existingPolicy = policyInBase.get();
                    // The stored entity is updated in place rather than replaced. The profile key
                    // itself is not copied because it is the match key.
                    updatePolicyFields(existingPolicy, policy);
                    passwordPolicyService.update(existingPolicy);
                    log.trace("[CONFIG TRANSFER] Password policy {} updated", existingPolicy.getProfileKey());
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.PASSWORD_POLICIES, policy.getProfileKey());
                }
            } else {
                // Priority is set from the DTO and saved by a second update after create, so the
                // created profile ends up with the DTO's priority whatever create stored for it.
                passwordPolicyService.create(policy);
                policy.setPriority(policyDto.getPriority());
                passwordPolicyService.update(policy);
                log.trace("[CONFIG TRANSFER] Password policy {} created", policy.getProfileKey());
                importAudit.addElement(ConfigurationTransferAudit.ElementType.PASSWORD_POLICIES, policy.getProfileKey());
            }
        }
    }

    /**
     * Copies each listed policy setting from the converted policy, including priority and the MFA
     * and dictionary flags. Any profile setting not in this list keeps its stored value on
     * override.
     */
    private void updatePolicyFields(UserPasswordPolicyProfile existingPolicy, UserPasswordPolicyProfile newPolicy) {
        existingPolicy.setChangePasswordTime(newPolicy.getChangePasswordTime());
        existingPolicy.setMinPasswordLength(newPolicy.getMinPasswordLength());
        existingPolicy.setMaxPasswordLength(newPolicy.getMaxPasswordLength());
        existingPolicy.setRequireVariableLetterSize(newPolicy.getRequireVariableLetterSize());
        existingPolicy.setRequireNumbers(newPolicy.getRequireNumbers());
        existingPolicy.setRequireSpecialCharacters(newPolicy.getRequireSpecialCharacters());
        existingPolicy.setNumberOfRememberedBackPasswords(newPolicy.getNumberOfRememberedBackPasswords());
        existingPolicy.setBlockAfterLoginAttempts(newPolicy.getBlockAfterLoginAttempts());
        existingPolicy.setUnblockAfter(newPolicy.getUnblockAfter());
        existingPolicy.setSendUnblockingEmail(newPolicy.getSendUnblockingEmail());
        existingPolicy.setPriority(newPolicy.getPriority());
        existingPolicy.setForcePassChange(newPolicy.getForcePassChange());
        existingPolicy.setAllowUniversalPasswordLogin(newPolicy.getAllowUniversalPasswordLogin());
        existingPolicy.setCheckPasswordAgainstDictionary(newPolicy.isCheckPasswordAgainstDictionary());
        existingPolicy.setRequireMFA(newPolicy.isRequireMFA());
    }

}
