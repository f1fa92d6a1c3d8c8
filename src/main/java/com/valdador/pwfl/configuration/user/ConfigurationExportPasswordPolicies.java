/*
 * Exports every user password policy profile returned by the policy service, one DTO per profile.
 * An empty result from the service gives an empty list.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoPasswordPolicy;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportPasswordPolicies {

    @Autowired
    private PasswordPolicyService passwordPolicyService;

    public List<ConfigurationDtoPasswordPolicy> exportConfiguration() {
        List<ConfigurationDtoPasswordPolicy> passwordPoliciesDto = new ArrayList<>();
        List<UserPasswordPolicyProfile> passwordPolicies = passwordPolicyService.findAllUserProfiles();
        // Each profile is converted on its own. Unlike the converters that sort by display value,
        // no filtering or sorting happens here, so the service's order is kept.
        for (UserPasswordPolicyProfile profile : passwordPolicies) {
            ConfigurationDtoPasswordPolicy policyDto = ConfigurationDtoPasswordPolicyConverter.convertToDto(profile);
            passwordPoliciesDto.add(policyDto);
        }
        return passwordPoliciesDto;
    }
}
