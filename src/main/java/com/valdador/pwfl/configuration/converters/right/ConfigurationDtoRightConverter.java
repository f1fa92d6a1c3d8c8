/*
 * Converts authorization rights between the database Right entity and the configuration DTO, in
 * both directions, for one element or a whole list. Each list method streams through the matching
 * single-element method, so list order is kept, and a null list or null element throws.
 */
package com.valdador.pwfl.configuration.converters.right;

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
        // getType() returns a boxed number, so a null type throws here; intValue widens it to the
        // DTO's int.
        dto.setType(right.getType().intValue());

        return dto;
    }

    public static List<Right> convertToEntity(List<ConfigurationDtoRight> rights) {
        return rights.stream()
                .map(ConfigurationDtoRightConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static Right convertToEntity(ConfigurationDtoRight dto) {
        Right right = new Right();

        right.setGroup(dto.isGroup());
        right.setLevel(dto.getLevel());
        right.setResourceId(dto.getResourceId());
        // byteValue narrows by truncation, so a DTO type outside -128..127 wraps instead of
        // failing; e.g. 200 becomes -56.
        right.setType(dto.getType().byteValue());

        return right;
    }
}
