/*
 * Converts archive directories between entities and DTOs. Export copies size and threshold and
 * refers to the root directory and the device by name only. Import sets name, size, free space and
 * threshold and leaves the root directory and device unset. Exported lists are sorted by display
 * value; imported lists keep their order.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoDirectoryConverter {
    public static List<ConfigurationDtoDirectory> convertToDto(List<Directory> directories) {
        return directories.stream()
                .map(ConfigurationDtoDirectoryConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoDirectory convertToDto(Directory directory) {
        var dto = new ConfigurationDtoDirectory(directory.getDirectoryName());
        dto.setDirectorySize(directory.getDirectorySize());
        dto.setDirectoryThreshold(directory.getDirectoryThreshold());
        if (directory.getRootDir() != null) {
            // The root directory reference is a stub carrying only the name, not the referenced
            // directory's sizes.
            dto.setRootDir(new ConfigurationDtoDirectory(directory.getRootDir().getDirectoryName()));
        }
        if (directory.getDevice() != null) {
            var device = new ConfigurationDtoDevice(directory.getDevice().getDeviceName());
            // This name-only device stub has its config-object flag cleared, which sets it apart
            // from the full device DTOs built by the device converter.
            device.getMetadata().setConfigObject(false);
            dto.setDevice(device);
        }
        return dto;
    }

    public static List<Directory> convertToEntity(List<ConfigurationDtoDirectory> dto) {
        return dto.stream()
                .map(ConfigurationDtoDirectoryConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static Directory convertToEntity(ConfigurationDtoDirectory dto) {
        var directory = new Directory();
        directory.setDirectoryName(dto.getDirectoryName());
        directory.setDirectorySize(dto.getDirectorySize());
        // As with devices, free space on import starts equal to the configured size.
        directory.setDirectoryFreeSpace(dto.getDirectorySize());
        directory.setDirectoryThreshold(dto.getDirectoryThreshold());
        return directory;
    }
}
