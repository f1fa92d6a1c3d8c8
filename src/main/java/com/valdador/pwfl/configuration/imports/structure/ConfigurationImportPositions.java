/*
 * Imports positions the same way as units, inside one transaction. importConfiguration matches
 * each converted position by symbol against every stored position. An existing position is reused
 * and its DTO marked not overridable. A new one is created, gets its roles when the roles section
 * is present and selected, and is audited. New positions then get their higher position from the
 * imported list once all of them exist. Afterwards, importRelationships must run with the same
 * DTOs, the returned positions and the imported units to attach each new position to its
 * organizational unit.
 */
package com.valdador.pwfl.configuration.imports.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.structure.ConfigurationDtoPositionConverter;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportPositions {

	private static final Logger log = LoggerFactory.getLogger(ConfigurationImportPositions.class);

	@Autowired
	private PositionFinder positionFinder;
	@Autowired
	private StructureService structureService;
	@Autowired
	private RoleService roleService;

	@Transactional
	public List<Position> importConfiguration(List<ConfigurationDtoPosition> positionsDto, ConfigurationTransferAudit importAudit) {
		// Stored positions are loaded once, and positions created in this loop are not added here,
		// so matching only sees what existed before the import.
		List<Position> positionsInBase = positionFinder.getAll();
		List<Position> importedPositions = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(positionsDto)) {
			for (ConfigurationDtoPosition posDto : positionsDto) {
				Position pos = ConfigurationDtoPositionConverter.convertToEntity(posDto);
				Optional<Position> positionInBase = positionsInBase.stream().filter(p -> p.getSymbol().equals(pos.getSymbol())).findAny();
				if (positionInBase.isPresent()) {
					//existing positions are never overridden
					posDto.getMetadata().setCanBeOverride(false);
					if (posDto.getMetadata().isCanBeOverride()) {
						positionInBase.get().setName(pos.getName());
						structureService.updatePosition(positionInBase.get());
						assignRolesToPosition(posDto.getRoles().getList(), positionInBase.get());
					}
					importedPositions.add(positionInBase.get());
				} else {
					// The position is created before its roles are assigned because role
					// assignment works through its id.
					structureService.createPosition(pos);
					// A null or unselected roles section leaves the new position without roles.
					if (posDto.getRoles() != null && posDto.getRoles().getMetadata().isSelected()) {
						assignRolesToPosition(posDto.getRoles().getList(), pos);
					}
					importedPositions.add(pos);
					importAudit.addElement(ConfigurationTransferAudit.ElementType.POSITIONS, pos.getSymbol());
				}
			}
			// Higher positions are resolved after the loop, so a parent later in the list, or one
			// already stored, can be found.
			importHigherPosition(positionsDto, importedPositions);
		}
		return importedPositions;
	}

	/**
	 * For each overridable DTO, finds its position in importedPositions by symbol. It sets the
	 * higher position to the imported one matching the selected higher symbol, or clears it when
	 * none is given or selected, and then saves. Example: new P with selected higher Q, where Q is
	 * in the input, gets Q whether Q was created or already stored. A missing symbol throws
	 * IllegalArgumentException.
	 */
	private void importHigherPosition(List<ConfigurationDtoPosition> positionsDto, List<Position> importedPositions) {
		for (ConfigurationDtoPosition posDto : positionsDto) {
			if (posDto.getMetadata().isCanBeOverride()) {
				Optional<Position> position = importedPositions.stream()
						.filter(p -> p.getSymbol().equals(posDto.getSymbol())).findFirst();
				if (position.isPresent()) {
					if (posDto.getHigherPosition() != null && posDto.getHigherPosition().getMetadata().isSelected()) {
						Optional<Position> higherPosition = importedPositions.stream()
								.filter(p -> p.getSymbol().equals(posDto.getHigherPosition().getSymbol())).findFirst();
						if (higherPosition.isPresent()) {
							position.get().setHigherPosition(higherPosition.get());
						} else {
							throw new IllegalArgumentException("Position " + posDto.getHigherPosition().getSymbol() + "not exist in imported positions");
						}
					} else {
						position.get().setHigherPosition(null);
					}
					structureService.updatePosition(position.get());
				} else {
					throw new IllegalArgumentException("Position " + posDto.getSymbol() + "not exist in imported positions");
				}
			}
		}
	}

	/**
	 * Replaces roles rather than merging them: every role is detached first, then each DTO role is
	 * looked up by package id, process definition id and role id and attached. A null or empty
	 * list leaves the position with no roles, and roles that cannot be found are logged and
	 * skipped.
	 */
	private void assignRolesToPosition(List<ConfigurationDtoRole> roles, Position position) {
		roleService.detachAllRoles(position.getId());
		if (CollectionUtils.isNotEmpty(roles)) {
			for (ConfigurationDtoRole r : roles) {
				Role role = roleService.getRole(r.getPackageId(), r.getProcessDefId(), r.getRoleId());
				if (role != null) {
					roleService.addRole(position.getId(), role.getId());
				} else {
					log.warn("Role {} defined for position [{}] does not exists", r.getMetadata().getDisplayValue(), position.getName());
				}
			}
		}
	}

	/**
	 * Attaches each overridable position to the imported unit matching its selected organizational
	 * unit's symbol, or clears the unit when none is given or selected, and then saves it. A
	 * position or unit symbol missing from the imported lists throws IllegalArgumentException.
	 */
	public void importRelationships(List<ConfigurationDtoPosition> positionsDto, List<Position> importedPositions, List<OrganizationalUnit> importedOrgUnits) {
		for (ConfigurationDtoPosition pDto : positionsDto) {
			if (pDto.getMetadata().isCanBeOverride()) {
				Optional<Position> position = importedPositions.stream()
						.filter(p -> p.getSymbol().equals(pDto.getSymbol())).findFirst();
				if (position.isPresent()) {
					if (pDto.getOrganizationalUnit() != null && pDto.getOrganizationalUnit().getMetadata().isSelected()) {
						Optional<OrganizationalUnit> orgUnit = importedOrgUnits.stream()
								.filter(ou -> ou.getSymbol().equals(pDto.getOrganizationalUnit().getSymbol())).findFirst();
						if (orgUnit.isPresent()) {
							position.get().setOrganizationalUnit(orgUnit.get());
						} else {
							throw new IllegalArgumentException("Organizational unit " + pDto.getOrganizationalUnit().getSymbol() + "not exist in imported organizational units");
						}
					} else {
						position.get().setOrganizationalUnit(null);
					}
					structureService.updatePosition(position.get());
				} else {
					throw new IllegalArgumentException("Position " + pDto.getSymbol() + "not exist in imported positions");
				}
			}
		}
	}

}
