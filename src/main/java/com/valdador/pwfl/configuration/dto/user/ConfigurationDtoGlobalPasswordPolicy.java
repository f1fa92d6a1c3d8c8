/*
 * Names the default password profile and the user profile key as plain strings, with no
 * constructor besides the no-argument one.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: global password policy.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoGlobalPasswordPolicy extends ConfigurationDtoConfigObject {

    private String defaultProfile;
    private String userProfileKey;
}
