/*
 * Directory node for configuration transfer. Equality and hashing use only directoryName, so two
 * instances with the same name compare equal even when their device, root, size or threshold
 * differ, and inherited state is ignored.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: directory.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "directoryName", callSuper = false)
public class ConfigurationDtoDirectory extends ConfigurationDtoConfigObject {

    private String directoryName;
    private ConfigurationDtoDevice device;
    private ConfigurationDtoDirectory rootDir;
    private Long directorySize;
    private Long directoryThreshold;

    /**
     * Sets the name both in the base object and in the field that equals and hashCode read.
     */
    public ConfigurationDtoDirectory(String directoryName) {
        super(directoryName);
        this.directoryName = directoryName;
    }
}
