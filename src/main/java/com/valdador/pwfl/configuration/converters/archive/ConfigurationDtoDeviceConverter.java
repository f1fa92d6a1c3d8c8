/*
 * Converts archive devices to configuration DTOs and back, singly or as lists. The DTO shows the
 * stored path as it is, while the entity side resolves the home placeholder and normalises
 * separators.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoEditableProperty;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converter for {@link Device}. This class contains methods for converting {@link Device}
 * object to {@link ConfigurationDtoDevice} and versa.
 *
 */
public class ConfigurationDtoDeviceConverter {
	
	/**
	 * Results are sorted by each DTO's metadata display value, so the output order does not follow
	 * the input order.
	 */
	public static List<ConfigurationDtoDevice> convertToDto(List<Device>devices) {
		return devices.stream().map(ConfigurationDtoDeviceConverter::convertToDto)
				.sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
	}
	
	public static ConfigurationDtoDevice convertToDto(Device device) {
		ConfigurationDtoDevice dto = new ConfigurationDtoDevice(device.getDeviceName());
		// The stored path is shown as is; convertToEntity resolves any placeholder in it,
		// so the two directions round-trip.
		String devicePath = device.getDevicePath();
		dto.setDevicePath(new ConfigurationDtoEditableProperty(devicePath));
		dto.setDeviceSize(device.getDeviceSize());
		return dto;
	}
	
	public static List<Device>convertToEntity(List<ConfigurationDtoDevice> dto) {
		return dto.stream().map(ConfigurationDtoDeviceConverter::convertToEntity).collect(Collectors.toList());
	}
	
	public static Device convertToEntity(ConfigurationDtoDevice dto) {
		Device device = new Device();
		device.setDeviceName(dto.getDeviceName());
		// The DTO must carry a path property with a non-null value, because it is trimmed before
		// being resolved.
		device.setDevicePath(resolvePath(dto.getDevicePath().getValue().trim()));
		device.setDeviceSize(dto.getDeviceSize());
		// Free space starts equal to the configured size.
		device.setDeviceFreeSpace(dto.getDeviceSize());
		return device;
	}
	
	/**
	 * Replaces the home placeholder with the environment value and then turns each backslash into
	 * a slash; for example, "{plusworkflow.home}\store" with a home of "/opt/pw" becomes
	 * "/opt/pw/store".
	 */
	private static String resolvePath(String devicePath) {
		String path = devicePath.replace("{plusworkflow.home}", Environment.get("plusworkflow.home"));
		return path.replaceAll("\\\\", "/");
	}
	

}
