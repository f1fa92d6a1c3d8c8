/*
 * Collects the password settings in three lists: profile definitions, global policy entries and
 * group-to-profile assignments. Each list container is created at field initialisation, so it is
 * non-null after construction. globalPasswordPolicy is kept as a list like the other two.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoListContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: password policy container.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoPasswordPolicyContainer extends ConfigurationDtoConfigObject {

    private ConfigurationDtoListContainer<ConfigurationDtoPasswordPolicy> passwordPoliciesDefinitions = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoGlobalPasswordPolicy> globalPasswordPolicy = new ConfigurationDtoListContainer<>();
    private ConfigurationDtoListContainer<ConfigurationDtoPasswordPolicyAssignment> assignedPasswordProfiles = new ConfigurationDtoListContainer<>();
}
