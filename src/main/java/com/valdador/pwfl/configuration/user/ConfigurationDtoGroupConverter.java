/*
 * Converts user groups to and from their export DTOs, carrying only the name and description.
 * Rights are attached afterwards by the group exporter.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoGroupConverter {

    /**
     * The result is ordered by the DTO metadata display value, and an empty list gives an empty
     * list.
     */
    public static List<ConfigurationDtoGroup> convertToDto(List<UserGroup> groups) {
        return groups.stream().map(ConfigurationDtoGroupConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    /**
     * The name goes through the constructor and the description through a setter. The rights list
     * stays as the DTO constructor sets it.
     */
    public static ConfigurationDtoGroup convertToDto(UserGroup group) {
        ConfigurationDtoGroup dto = new ConfigurationDtoGroup(group.getName());
        dto.setDescription(group.getDescription());
        return dto;
    }

    public static List<UserGroup> convertToEntity(List<ConfigurationDtoGroup> dto) {
        return dto.stream().map(ConfigurationDtoGroupConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    /**
     * Builds a new UserGroup keyed by the DTO name, and the list overload keeps the input order.
     */
    public static UserGroup convertToEntity(ConfigurationDtoGroup dto) {
        UserGroup group = new UserGroup(dto.getName());
        group.setDescription(dto.getDescription());
        return group;
    }
}
