/*
 * Wraps one file name template string for transfer. The constructor gives the same string to the
 * base object and to the template field, while the no-argument form leaves it null.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: file name template.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoFileNameTemplate extends ConfigurationDtoConfigObject {

    private String template;

    public ConfigurationDtoFileNameTemplate(String template) {
        super(template);
        this.template = template;
    }
}
