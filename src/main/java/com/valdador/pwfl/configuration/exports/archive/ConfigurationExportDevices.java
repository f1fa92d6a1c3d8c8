/*
 * Exports all archive devices from the storage service as configuration DTOs by handing them to
 * the device converter, with no filtering or sorting added here.
 */
package com.valdador.pwfl.configuration.exports.archive;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDeviceConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportDevices {

    @Autowired
    private ArchiveStorageService storageService;

    public List<ConfigurationDtoDevice> exportConfiguration() {
        return ConfigurationDtoDeviceConverter.convertToDto(storageService.getAllDevices());
    }
}
