/*
 * Transfer node for one archive device; the constructor sets its name as both deviceName and
 * display value.
 */
package com.valdador.pwfl.configuration.dto.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Configuration transfer node: device.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(of = "deviceName", callSuper = false)
public class ConfigurationDtoDevice extends ConfigurationDtoConfigObject {

    /**
     * Equality uses only this name, so same-named devices compare equal whatever their path or
     * size.
     */
    private String deviceName;
    private ConfigurationDtoEditableProperty devicePath;
    private Long deviceSize;

    public ConfigurationDtoDevice(String deviceName) {
        super(deviceName);
        this.deviceName = deviceName;
    }
}
