/*
 * Sharing entry of a view that names the view, the user or group, and the permission level, with
 * isGroup and permissionLevel held as strings.
 */
package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: view protection.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoViewProtection extends ConfigurationDtoConfigObject {

    private String viewId;
    private String shareUserId;
    private String isGroup;
    private String permissionLevel;
}
