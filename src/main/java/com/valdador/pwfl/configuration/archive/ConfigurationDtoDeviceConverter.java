/*
 * Converts storage devices between entities and transfer DTOs and keeps paths portable. On export,
 * a path under the parent of the home directory gets a placeholder prefix and forward slashes. On
 * import, the placeholder is replaced with the local parent path and all backslashes become
 * slashes. Exported lists are sorted by display value, while imported lists keep their order.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;

import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoDeviceConverter {
    public static List<ConfigurationDtoDevice> convertToDto(List<Device> devices) {
        return devices.stream()
                .map(ConfigurationDtoDeviceConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoDevice convertToDto(Device device) {
        ConfigurationDtoDevice dto = new ConfigurationDtoDevice(device.getDeviceName());

        String homeDirectoryPath = getHomeDirectoryPath();
        String devicePath = device.getDevicePath();
        // A plain, case-sensitive string prefix match; a path outside the home parent is exported
        // verbatim, backslashes included.
        if (devicePath.startsWith(homeDirectoryPath)) {
            // Example: home parent "C:\pw", path "C:\pw\data\dev1" becomes
            // "{plusworkflow.home}/data/dev1". Only the leading prefix is removed; later
            // occurrences are kept.
            devicePath = "{plusworkflow.home}" + devicePath.substring(homeDirectoryPath.length());
            devicePath = devicePath.replace('\\', '/');
        }
        dto.setDevicePath(new ConfigurationDtoEditableProperty(devicePath));

        dto.setDeviceSize(device.getDeviceSize());
        return dto;
    }

    public static List<Device> convertToEntity(List<ConfigurationDtoDevice> dto) {
        return dto.stream()
                .map(ConfigurationDtoDeviceConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static Device convertToEntity(ConfigurationDtoDevice dto) {
        Device device = new Device();
        device.setDeviceName(dto.getDeviceName());
        // The stored value is trimmed before the placeholder is resolved, so surrounding spaces in
        // an edited path are dropped.
        device.setDevicePath(resolvePath(dto.getDevicePath().getValue().trim()));
        device.setDeviceSize(dto.getDeviceSize());
        // A freshly imported device starts with free space equal to its full size.
        device.setDeviceFreeSpace(dto.getDeviceSize());
        return device;
    }

    private static String resolvePath(String devicePath) {
        String homeDirectoryPath = getHomeDirectoryPath();
        // Replaces every occurrence of the placeholder, not only a leading one. For example,
        // parent "C:\pw" with "{plusworkflow.home}/data/dev1" becomes "C:\pw/data/dev1", and the
        // next line turns it into "C:/pw/data/dev1".
        String path = devicePath.replace("{plusworkflow.home}", homeDirectoryPath);
        // The regex "\\\\" matches one literal backslash, so backslashes from both the stored
        // value and the local home path are normalised.
        return path.replaceAll("\\\\", "/");
    }

    /**
     * Uses the parent of the configured home, not the home itself, so the placeholder stands for
     * the directory one level up.
     */
    private static String getHomeDirectoryPath() {
        String systemDir = Environment.get("plusworkflow.home");
        return Paths.get(systemDir).getParent().toAbsolutePath().toString();
    }
}
