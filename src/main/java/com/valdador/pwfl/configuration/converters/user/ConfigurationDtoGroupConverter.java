/*
 * Converts user groups between the UserGroup entity and ConfigurationDtoGroup, carrying only the
 * name and the description. The single-item methods do the copying and the list methods map over
 * them. Only the list converted to DTOs is sorted, by metadata display value.
 */
package com.valdador.pwfl.configuration.converters.user;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoGroupConverter {

    public static List<ConfigurationDtoGroup> convertToDto(List<UserGroup> groups) {
        return groups.stream()
                .map(ConfigurationDtoGroupConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoGroup convertToDto(UserGroup group) {
        ConfigurationDtoGroup dto = new ConfigurationDtoGroup(group.getName());
        dto.setDescription(group.getDescription());
        return dto;
    }

    public static List<UserGroup> convertToEntity(List<ConfigurationDtoGroup> dto) {
        return dto.stream()
                .map(ConfigurationDtoGroupConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static UserGroup convertToEntity(ConfigurationDtoGroup dto) {
        // The name is passed to the entity constructor. Any other group state on the entity stays
        // at the constructor's defaults.
        UserGroup group = new UserGroup(dto.getName());
        group.setDescription(dto.getDescription());
        return group;
    }
}
