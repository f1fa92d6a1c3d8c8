/*
 * Maps organizational units to transfer DTOs and back. The list convertToDto maps each unit and
 * sorts the results by metadata display value. The single-unit version copies symbol and name,
 * plus shallow references to the parent unit and the director position. The reverse direction
 * keeps only name and symbol, so hierarchy and director links are rebuilt later by the import
 * classes.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoOrgUnitConverter {


    /**
     * Every mapped DTO needs a non-null metadata display value, because Comparator.comparing
     * compares the keys with compareTo.
     */
    public static List<ConfigurationDtoOrgUnit> convertToDto(List<OrganizationalUnit> ous) {
        return ous.stream()
                .map(ConfigurationDtoOrgUnitConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoOrgUnit convertToDto(OrganizationalUnit orgUnit) {
        ConfigurationDtoOrgUnit dto = new ConfigurationDtoOrgUnit(orgUnit.getSymbol(), orgUnit.getName());
        if (orgUnit.getHigherOrganizationalUnit() != null) {
            // The parent is copied as symbol and name only, not recursively, so each DTO holds a
            // single level of hierarchy.
            ConfigurationDtoOrgUnit orgUnitDto = new ConfigurationDtoOrgUnit(orgUnit.getHigherOrganizationalUnit().getSymbol(),
                    orgUnit.getHigherOrganizationalUnit().getName());
            dto.setHigherOrganizationalUnit(orgUnitDto);
        }
        if (orgUnit.getDirectorPosition() != null) {
            ConfigurationDtoPosition dirPos = new ConfigurationDtoPosition(orgUnit.getDirectorPosition().getSymbol(),
                    orgUnit.getDirectorPosition().getName());
            // The nested director carries no roles container; only its symbol and name travel with
            // the unit.
            dirPos.setRoles(null);
            dto.setDirectorPosition(dirPos);
        }
        return dto;
    }

    public static List<OrganizationalUnit> convertToEntity(List<ConfigurationDtoOrgUnit> dto) {
        return dto.stream()
                .map(ConfigurationDtoOrgUnitConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static OrganizationalUnit convertToEntity(ConfigurationDtoOrgUnit dto) {
        return new OrganizationalUnit(dto.getName(), dto.getSymbol());
    }
}
