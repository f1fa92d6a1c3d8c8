/*
 * Converts organizational units to configuration DTOs and back. Outgoing DTOs carry symbol and
 * name, plus references to the higher unit and the director position built from symbol and name
 * alone, so the structure is not walked recursively. List results are sorted by metadata display
 * value. Incoming DTOs become new entities with only name and symbol.
 */
package com.valdador.pwfl.configuration.converters.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoOrgUnitConverter {

	public static List<ConfigurationDtoOrgUnit> convertToDto(List<OrganizationalUnit> ous) {
		return ous.stream()
				.map(ConfigurationDtoOrgUnitConverter::convertToDto)
				.sorted(Comparator.comparing(item -> item.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}
	
	public static ConfigurationDtoOrgUnit convertToDto(OrganizationalUnit orgUnit) {
		ConfigurationDtoOrgUnit dto = new ConfigurationDtoOrgUnit(orgUnit.getSymbol(), orgUnit.getName());
		
		if(orgUnit.getHigherOrganizationalUnit() != null) {
			ConfigurationDtoOrgUnit orgUnitDto = new ConfigurationDtoOrgUnit(
					orgUnit.getHigherOrganizationalUnit().getSymbol(),
					orgUnit.getHigherOrganizationalUnit().getName());
			dto.setHigherOrganizationalUnit(orgUnitDto);
		}
		
		if(orgUnit.getDirectorPosition() != null) {
			ConfigurationDtoPosition dirPos = new ConfigurationDtoPosition(
					orgUnit.getDirectorPosition().getSymbol(),
					orgUnit.getDirectorPosition().getName());
			// The director reference stays shallow: its roles are cleared so that no role data is
			// nested under the unit.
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
		// The entity constructor takes name before symbol, the reverse of the DTO constructor.
		return new OrganizationalUnit(dto.getName(), dto.getSymbol());
	}
	
}
