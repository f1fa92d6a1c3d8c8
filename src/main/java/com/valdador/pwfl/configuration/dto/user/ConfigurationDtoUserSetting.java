/*
 * One named field value stored for a user, with userName repeated on each setting.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: user setting.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoUserSetting extends ConfigurationDtoConfigObject {

    private String userName;
    private String fieldName;
    private String fieldValue;
}
