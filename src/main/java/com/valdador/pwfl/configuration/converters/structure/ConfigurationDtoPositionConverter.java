/*
 * Converts positions to configuration DTOs and back. A DTO gets symbol and name, a shallow higher
 * position without roles, and a shallow organizational unit. When the position has roles, it also
 * gets a roles container filled by the role converter. List results are sorted by metadata display
 * value. Incoming DTOs become new Position entities built from name and symbol only, so the higher
 * position, unit and roles are not restored.
 */
package com.valdador.pwfl.configuration.converters.structure;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRolesContainer;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class ConfigurationDtoPositionConverter {
	
	public static List<ConfigurationDtoPosition> convertToDto(List<Position> positions) {
		return positions.stream()
				.map(ConfigurationDtoPositionConverter::convertToDto)
				.sorted(Comparator.comparing(item -> item.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}
	
	public static ConfigurationDtoPosition convertToDto(Position position) {
		ConfigurationDtoPosition dto = new ConfigurationDtoPosition(position.getSymbol(), position.getName());
		
		if(position.getHigherPosition() != null) {
			ConfigurationDtoPosition higherPos = new ConfigurationDtoPosition(
					position.getHigherPosition().getSymbol(), 
					position.getHigherPosition().getName());
			// The higher position's roles are cleared so that only this position's own roles
			// appear in the output.
			higherPos.setRoles(null);
			dto.setHigherPosition(higherPos);
		}
		
		if(position.getOrganizationalUnit() != null) {
			dto.setOrganizationalUnit(new ConfigurationDtoOrgUnit(
					position.getOrganizationalUnit().getSymbol(), 
					position.getOrganizationalUnit().getName()));
		}
		
		// With null or empty roles the container stays unset rather than being created empty;
		// CollectionUtils.isNotEmpty treats null as empty.
		if(CollectionUtils.isNotEmpty(position.getRoles())) {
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
	
	public static Position convertToEntity(ConfigurationDtoPosition dto) {
		// The entity constructor takes name before symbol, the reverse of the DTO constructor
		// above.
		return new Position(dto.getName(), dto.getSymbol());
	}
	
}
