/*
 * Links a group name to a user profile key and a default profile key, all as strings rather than
 * references to the policy nodes themselves.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: password policy assignment.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoPasswordPolicyAssignment extends ConfigurationDtoConfigObject {

    private String groupName;
    private String userProfileKey;
    private String defaultProfileKey;
}
