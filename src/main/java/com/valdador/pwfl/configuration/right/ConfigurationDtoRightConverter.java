/*
 * Static field-by-field copies between authorization Right entities and their transfer DTOs,
 * singly or as lists. The list forms keep the input order. Group flag, level and resource id are
 * copied as they are. Only the type changes width: byte in the entity, int in the DTO.
 */
package com.valdador.pwfl.configuration.right;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoRightConverter {

	public static List<ConfigurationDtoRight> convertToDto(List<Right> rights) {
		return rights.stream()
				.map(ConfigurationDtoRightConverter::convertToDto)
				.collect(Collectors.toList());
	}

	public static ConfigurationDtoRight convertToDto(Right right) {
		ConfigurationDtoRight dto = new ConfigurationDtoRight();
		dto.setGroup(right.getGroup());
		dto.setLevel(right.getLevel());
		dto.setResourceId(right.getResourceId());
		// Widens the entity's byte type to an int for the DTO.
		dto.setType(right.getType().intValue());
		return dto;
	}

	public static List<Right> convertToEntity(List<ConfigurationDtoRight> rights) {
		return rights.stream()
				.map(ConfigurationDtoRightConverter::convertToEntity)
				.collect(Collectors.toList());
	}

	/**
	 * Builds a new, unsaved entity. Persisting it is left to the caller.
	 */
	public static Right convertToEntity(ConfigurationDtoRight dto) {
		Right right = new Right();
		right.setGroup(dto.isGroup());
		right.setLevel(dto.getLevel());
		right.setResourceId(dto.getResourceId());
		// byteValue keeps only the low eight bits, so a DTO type outside -128..127 wraps, for
		// example 200 becomes -56. A null type throws NullPointerException.
		right.setType(dto.getType().byteValue());
		return right;
	}

}
