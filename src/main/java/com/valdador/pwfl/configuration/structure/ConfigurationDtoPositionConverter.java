/*
 * Maps positions to transfer DTOs and back, in the same way as the org-unit converter. The
 * single-position convertToDto copies symbol and name and a roles-free reference to the higher
 * position. It also copies a reference to the organizational unit and, through
 * ConfigurationDtoRoleConverter, the position's roles wrapped in a container. The list version
 * sorts by display value, and convertToEntity keeps only name and symbol.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRolesContainer;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

class ConfigurationDtoPositionConverter {

    public static List<ConfigurationDtoPosition> convertToDto(List<Position> positions) {
        return positions.stream()
                .map(ConfigurationDtoPositionConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoPosition convertToDto(Position position) {
        ConfigurationDtoPosition dto = new ConfigurationDtoPosition(position.getSymbol(), position.getName());
        if (position.getHigherPosition() != null) {
            ConfigurationDtoPosition higherPos = new ConfigurationDtoPosition(position.getHigherPosition().getSymbol(),
                    position.getHigherPosition().getName());
            higherPos.setRoles(null);
            dto.setHigherPosition(higherPos);
        }
        if (position.getOrganizationalUnit() != null) {
            dto.setOrganizationalUnit(new ConfigurationDtoOrgUnit(position.getOrganizationalUnit().getSymbol(),
                    position.getOrganizationalUnit().getName()));
        }
        // isNotEmpty treats null and empty alike. A position without roles therefore gets no
        // container here, and its roles field stays as the DTO constructor left it.
        if (CollectionUtils.isNotEmpty(position.getRoles())) {
            dto.setRoles(new ConfigurationDtoRolesContainer());
            dto.getRoles().setList(ConfigurationDtoRoleConverter.convertToDto(position.getRoles()));
        }
        return dto;
    }

    public static List<Position> convertToEntity(List<ConfigurationDtoPosition> dto) {
        return dto.stream()
                .map(ConfigurationDtoPositionConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    /**
     * Higher position, unit and roles are dropped here; the import classes resolve them by symbol
     * in later passes.
     */
    public static Position convertToEntity(ConfigurationDtoPosition dto) {
        return new Position(dto.getName(), dto.getSymbol());
    }
}
