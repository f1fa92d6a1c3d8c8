/*
 * Imports archive devices from configuration DTOs. Each DTO is converted and matched by name
 * against the devices already stored. A match is reused as is; otherwise its folder is made on
 * disk, the device is created and its name is recorded in the audit. The returned list has one
 * device per DTO in input order, so a later step can look devices up in it by name.
 */
package com.valdador.pwfl.configuration.imports.archive;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.exception.DeviceNotExistOnDiskException;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDeviceConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportDevices {

    @Autowired
    private ArchiveStorageService storageService;

    @Transactional
    public List<Device> importConfiguration(List<ConfigurationDtoDevice> devicesDto, ConfigurationTransferAudit importAudit) throws IllegalArgumentException {
        List<Device> importedDevices = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(devicesDto)) {
            // Stored devices are read once, before the loop, and only when there is something to
            // import.
            List<Device> devicesInBase = storageService.getAllDevices();
            for (ConfigurationDtoDevice deviceDto : devicesDto) {
                Device device = ConfigurationDtoDeviceConverter.convertToEntity(deviceDto);
                Optional<Device> deviceInBase = devicesInBase.stream()
                        .filter(d -> d.getDeviceName().equals(device.getDeviceName())).findAny();
                // A stored device wins over the DTO: its path and other fields are kept, and it is
                // not audited.
                if (deviceInBase.isPresent()) {
                    importedDevices.add(deviceInBase.get());
                    continue;
                }
                try {
                    // The folder is made before createDevice, which can throw
                    // DeviceNotExistOnDiskException.
                    this.createDeviceDirectory(device.getDevicePath());
                    storageService.createDevice(device);
                    importedDevices.add(device);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.DEVICES, device.getDeviceName());
                } catch (DeviceNotExistOnDiskException e) {
                    // Rewrapping as an unchecked exception aborts the import, and Spring rolls the
                    // transaction back on runtime exceptions by default.
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return importedDevices;
    }

    private void createDeviceDirectory(String devicePath) {
        File deviceDir = new File(devicePath);
        // mkdirs also creates any missing parent folders, and an existing path is left untouched.
        if (!deviceDir.exists()) {
            deviceDir.mkdirs();
        }
    }

}
