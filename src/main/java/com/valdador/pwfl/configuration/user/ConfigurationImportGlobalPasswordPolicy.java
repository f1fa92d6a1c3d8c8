/*
 * Applies the global password policy from imported data. Each DTO may name a built-in default
 * profile, a user-defined profile by key, or both. The resolved pair is passed to
 * PasswordPolicyService.assignGlobalProfile and audited. A null or empty list leaves the global
 * assignment untouched.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGlobalPasswordPolicy;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class ConfigurationImportGlobalPasswordPolicy {

    @Autowired
    private PasswordPolicyService passwordPolicyService;

    @Transactional
    public void importConfiguration(List<ConfigurationDtoGlobalPasswordPolicy> globalPoliciesDto, ConfigurationTransferAudit importAudit) {
        if (CollectionUtils.isEmpty(globalPoliciesDto)) {
            // do not change global profiles
            return;
        }

        // Entries are applied in list order, so with several entries each one calls
        // assignGlobalProfile in turn after the previous one.
        for (ConfigurationDtoGlobalPasswordPolicy globalPolicyDto : globalPoliciesDto) {
            DefaultPasswordPolicyProfile defaultProfile = null;
            UserPasswordPolicyProfile userProfile = null;

            if (globalPolicyDto.getDefaultProfile() != null) {
                // Enum.valueOf throws IllegalArgumentException for a name that is not a constant,
                // which fails the import transaction.
                defaultProfile = DefaultPasswordPolicyProfile.valueOf(globalPolicyDto.getDefaultProfile());
            }

            if (globalPolicyDto.getUserProfileKey() != null) {
                List<UserPasswordPolicyProfile> allUserProfiles = passwordPolicyService.findAllUserProfiles();
                Optional<UserPasswordPolicyProfile> foundProfile = allUserProfiles.stream()
                        .filter(p -> p.getProfileKey().equals(globalPolicyDto.getUserProfileKey()))
                        .findFirst();
                // An unknown user profile key aborts the import with IllegalArgumentException
                // instead of skipping the entry. The profile list is reloaded for each entry that
                // names a key.
                if (!foundProfile.isPresent()) {
                    throw new IllegalArgumentException("User profile with key " + globalPolicyDto.getUserProfileKey() + " not found in base");
                }
                userProfile = foundProfile.get();
            }

            // An entry with neither profile set changes nothing and is not audited. The logged and
            // audited name prefers the default profile's name, so an entry naming both is recorded
            // under the default profile.
            if (defaultProfile != null || userProfile != null) {
                String profileName = defaultProfile != null ? defaultProfile.getProfile().getName() : userProfile.getProfileKey();
                passwordPolicyService.assignGlobalProfile(defaultProfile, userProfile);
                log.trace("[CONFIG TRANSFER] Global password policy updated to {}", profileName);
                importAudit.addElement(ConfigurationTransferAudit.ElementType.PASSWORD_GLOBAL_POLICY, profileName);
            }
        }
    }

}
