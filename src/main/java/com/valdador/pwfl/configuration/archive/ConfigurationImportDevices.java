/*
 * Imports device DTOs by matching each one by device name against the devices already stored. A
 * matching device is updated only in override mode and is returned either way. An unmatched device
 * gets its directory made on disk and is then persisted. Each created or updated device is
 * recorded in the audit. The returned list holds the stored entities the directory import resolves
 * devices against.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.exception.DeviceNotExistOnDiskException;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit.ElementType;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class ConfigurationImportDevices {

    @Autowired
    private ArchiveStorageService storageService;

    @Transactional
    public List<Device> importConfiguration(List<ConfigurationDtoDevice> devicesDto, ConfigurationTransferAudit importAudit, boolean isOverrideMode)
            throws IllegalArgumentException {
        List<Device> importedDevices = new ArrayList<>();

        // A null or empty input returns an empty list without reading stored devices.
        if (CollectionUtils.isNotEmpty(devicesDto)) {
            // Read once before the loop; devices created in this call are not added to it, so a
            // name repeated within the input does not match an earlier one from the same call.
            List<Device> devicesInBase = storageService.getAllDevices();

            for (ConfigurationDtoDevice deviceDto : devicesDto) {
                Device device = ConfigurationDtoDeviceConverter.convertToEntity(deviceDto);
                Optional<Device> deviceInBase = devicesInBase.stream()
                        .filter(d -> d.getDeviceName().equals(device.getDeviceName()))
                        .findAny();

                if (deviceInBase.isPresent()) {
                    // Without override mode an existing device is left untouched and not audited,
                    // but it is still returned so later directory imports can refer to it.
                    if (isOverrideMode) {
                        updateDevide(deviceInBase.get(), device);
                        log.trace("[CONFIG TRANSFER] Device {} updated", deviceDto.getMetadata().getDisplayValue());
                        importAudit.addElement(ElementType.DEVICES, device.getDeviceName());
                    }
                    importedDevices.add(deviceInBase.get());
                } else {
                    try {
                        // The path is created on disk before createDevice, whose
                        // DeviceNotExistOnDiskException is the only failure caught here.
                        createDeviceDirectory(device.getDevicePath());
                        storageService.createDevice(device);
                        log.trace("[CONFIG TRANSFER] Device {} created", deviceDto.getMetadata().getDisplayValue());

                        importedDevices.add(device);
                        importAudit.addElement(ElementType.DEVICES, device.getDeviceName());
                    } catch (DeviceNotExistOnDiskException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return importedDevices;
    }

    /**
     * Only size and free space are copied from the incoming device; the path and every other field
     * of the stored device are kept.
     */
    private void updateDevide(Device existingDevice, Device device) {
        existingDevice.setDeviceSize(device.getDeviceSize());
        existingDevice.setDeviceFreeSpace(device.getDeviceFreeSpace());
        storageService.updateDevice(existingDevice);
    }

    /**
     * mkdirs also creates any missing parent directories; an existing path is left as it is.
     */
    private void createDeviceDirectory(String devicePath) {
        File deviceDir = new File(devicePath);
        if (!deviceDir.exists()) {
            deviceDir.mkdirs();
        }
    }
}
