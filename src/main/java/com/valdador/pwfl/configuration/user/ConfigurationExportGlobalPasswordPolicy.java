/*
 * Exports the single global password policy profile as a list holding zero or one DTO.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGlobalPasswordPolicy;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportGlobalPasswordPolicy {

    @Autowired
    private PasswordPolicyService passwordPolicyService;

    public List<ConfigurationDtoGlobalPasswordPolicy> exportConfiguration() {
        GlobalPasswordPolicyProfile globalProfile = passwordPolicyService.getGlobalProfile();
        // With no global profile the result is an empty mutable ArrayList. Otherwise List.of
        // returns an immutable one-element list, so callers cannot add to the result in that case.
        if (globalProfile != null) {
            return List.of(ConfigurationDtoGlobalPasswordPolicyConverter.convertToDto(globalProfile));
        } else {
            return new ArrayList<>();
        }
    }
}
