/*
 * Spring component that exports the devices returned by the archive storage service as
 * configuration DTOs, logging their names at trace level before handing the conversion to
 * ConfigurationDtoDeviceConverter.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ConfigurationExportDevices {

    @Autowired
    private ArchiveStorageService storageService;

    public List<ConfigurationDtoDevice> exportConfiguration() {
        final List<Device> devices = storageService.getAllDevices();
        // The comma-separated name string is built on each call, whether or not trace logging is
        // on.
        log.trace("[CONFIG TRANSFER] Groups {} loaded",
                devices.stream()
                        .map(Device::getDeviceName)
                        .collect(Collectors.joining(", ")));

        return ConfigurationDtoDeviceConverter.convertToDto(devices);
    }

}
