/*
 * Converts archive directories to configuration DTOs and back. Going to a DTO, the root directory
 * and device become name-only references. Going back to an entity, only the name, size and
 * threshold are copied, and free space is set from the size.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converter for {@link Directory}. This class contains methods for converting {@link Directory}
 * object to {@link ConfigurationDtoDirectory} and versa.
 *
 */
public class ConfigurationDtoDirectoryConverter {
	
	/**
	 * The converted DTOs are sorted by metadata display value, whatever order the input list has.
	 */
	public static List<ConfigurationDtoDirectory> convertToDto(List<Directory> directories) {
		return directories.stream().map(ConfigurationDtoDirectoryConverter::convertToDto)
				.sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
	}
	
	public static ConfigurationDtoDirectory convertToDto(Directory directory) {
		ConfigurationDtoDirectory dto = new ConfigurationDtoDirectory(directory.getDirectoryName());
		dto.setDirectorySize(directory.getDirectorySize());
		dto.setDirectoryThreshold(directory.getDirectoryThreshold());
		
		// The root directory is optional and becomes a DTO holding only its name.
		if(directory.getRootDir() != null) {
			dto.setRootDir(new ConfigurationDtoDirectory(directory.getRootDir().getDirectoryName()));
		}
		
		// The device is optional and becomes a name-only DTO whose metadata has the config-object
		// flag cleared.
		if(directory.getDevice() != null) {
			ConfigurationDtoDevice device = new ConfigurationDtoDevice(directory.getDevice().getDeviceName());
			device.getMetadata().setConfigObject(false);
			dto.setDevice(device);
		}
		return dto;
	}
	
	public static List<Directory> convertToEntity(List<ConfigurationDtoDirectory> dto) {
		return dto.stream().map(ConfigurationDtoDirectoryConverter::convertToEntity).collect(Collectors.toList());
	}
	
	/**
	 * Root directory and device are not carried back, so this method sets neither on the returned
	 * entity.
	 */
	public static Directory convertToEntity(ConfigurationDtoDirectory dto) {
		Directory directory = new Directory();
		directory.setDirectoryName(dto.getDirectoryName());
		directory.setDirectorySize(dto.getDirectorySize());
		// Free space starts equal to the directory size.
		directory.setDirectoryFreeSpace(dto.getDirectorySize());
		directory.setDirectoryThreshold(dto.getDirectoryThreshold());
		return directory;
	}
	
}
