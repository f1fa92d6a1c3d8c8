/*
 * Checks that each selected directory in a transferred configuration points only at a device and a
 * root directory that are themselves selected for transfer. validate picks out the selected
 * directories and runs the device check, then the root check, on a shared error list. Each check
 * groups offending directory names by the missing target and emits one error per missing target.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevicesContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectoriesContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConfigurationTransferValidatorDirectories implements ConfigurationElementTransferValidator {
    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        // Returned empty when the configuration has no archive part or no directories container.
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        if (config.getArchive() != null) {
            ConfigurationDtoDirectoriesContainer directories = config.getArchive().getDirectories();
            if (directories != null) {
                List<ConfigurationDtoDirectory> selectedDirectories = directories.getOnlySelectedElements();
                validDirDeviceExist(selectedDirectories, config.getArchive().getDevices(), errors);
                validRootDirExist(selectedDirectories, errors);
            }
        }

        return errors;
    }

    /**
     * A directory fails when its device is not among the selected devices, compared through
     * List.contains and so by the device's equals; directories without a device are skipped. For
     * example, directories A and B both on unselected device D give one error with arguments D and
     * "A, B".
     */
    private void validDirDeviceExist(List<ConfigurationDtoDirectory> directories, ConfigurationDtoDevicesContainer devices,
                                     List<ConfigurationElementTransferValidatorResult> errors) {
        Map<String, Set<String>> deviceNotExistForDir = new HashMap<>();
        // With no devices container the list is empty, so every directory that names a device is
        // reported.
        List<ConfigurationDtoDevice> selectedDevices = devices != null ? devices.getOnlySelectedElements() : new ArrayList<>();
        for (ConfigurationDtoDirectory dir: directories) {
            if (dir.getDevice() != null) {
                ConfigurationDtoDevice device = dir.getDevice();
                if (devices == null || !selectedDevices.contains(device)) {
                    // Keys are device names, so two distinct device objects with the same name
                    // share one error, and the set lists each directory once.
                    deviceNotExistForDir.computeIfAbsent(device.getDeviceName(), k -> new HashSet<>()).add(dir.getDirectoryName());
                }
            }
        }
        // HashMap order is not defined, so the order of these errors between devices can vary;
        // names inside one message are sorted.
        deviceNotExistForDir.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DIRECTORY_DEVICE_NOT_EXIST",
                    new Object[]{k, v.stream().sorted().collect(Collectors.joining(", "))});
            errors.add(ConfigurationElementTransferValidatorResult
                    .error(ConfigurationTransferValidationErrorType.DIRECTORY_DEVICE_NOT_EXIST, msg));
        });
    }

    /**
     * Roots are looked up only in the selected directory list, so a root that exists but is not
     * selected is reported; directories without a root are skipped.
     */
    private void validRootDirExist(List<ConfigurationDtoDirectory> directories, List<ConfigurationElementTransferValidatorResult> errors) {
        Map<String, Set<String>> rootDirNotExistForDir = new HashMap<>();
        for (ConfigurationDtoDirectory dir: directories) {
            if (dir.getRootDir() != null) {
                if (!directories.contains(dir.getRootDir())) {
                    rootDirNotExistForDir.computeIfAbsent(dir.getRootDir().getDirectoryName(), k -> new HashSet<>()).add(dir.getDirectoryName());
                }
            }
        }
        rootDirNotExistForDir.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DIRECTORY_ROOT_DIR_NOT_EXIST",
                    new Object[]{k, v.stream().sorted().collect(Collectors.joining(", "))});
            errors.add(ConfigurationElementTransferValidatorResult
                    .error(ConfigurationTransferValidationErrorType.DIRECTORY_ROOT_DIR_NOT_EXIST, msg));
        });
    }
}
