/*
 * Role node identified by roleId, packageId and processDefId. Its constructor takes only a display
 * value, so those three stay null until set.
 */
package com.valdador.pwfl.configuration.dto.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: role.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoRole extends ConfigurationDtoConfigObject {

    private String roleId;
    private String packageId;
    private String processDefId;

    public ConfigurationDtoRole(String displayValue) {
        super(displayValue);
    }
}
