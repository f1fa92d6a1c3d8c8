/*
 * Imports positions with their roles and hierarchy, then offers a separate step to attach
 * organizational units. importConfiguration matches DTOs to stored positions by symbol. It creates
 * missing positions, or in override mode renames existing ones and replaces their roles. It then
 * links higher positions among the imported set. importRelationships needs the imported
 * organizational units and resolves each position's unit by symbol. Symbols missing from the
 * imported lists throw IllegalArgumentException.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRole;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRolesContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class ConfigurationImportPositions {

    @Autowired
    private PositionFinder positionFinder;

    @Autowired
    private StructureService structureService;

    @Autowired
    private RoleService roleService;

    /**
     * Spring runs this method in a transaction when it is called through the bean. The
     * IllegalArgumentException from a failed lookup is a runtime exception, so under Spring's
     * default rule it rolls the whole import back.
     */
    @Transactional
    public List<Position> importConfiguration(List<ConfigurationDtoPosition> positionsDto,
                                              ConfigurationTransferAudit importAudit,
                                              boolean isOverrideMode) {
        List<Position> positionsInBase = positionFinder.getAll();
        List<Position> importedPositions = new ArrayList<>();
        if (CollectionUtils.isEmpty(positionsDto)) {
            return importedPositions;
        }
        for (ConfigurationDtoPosition posDto : positionsDto) {
            Position pos = ConfigurationDtoPositionConverter.convertToEntity(posDto);
            // Uses findAny rather than findFirst, so if stored positions share a symbol, list
            // order does not fix which one matches.
            Optional<Position> positionInBase = positionsInBase.stream()
                    .filter(p -> p.getSymbol().equals(pos.getSymbol()))
                    .findAny();

            if (positionInBase.isPresent()) {
                Position existingPosition = positionInBase.get();
                // An existing position is touched only in override mode. Without it, the stored
                // name and roles stay as they were and no audit entry is added, though the
                // position still joins the result.
                if (isOverrideMode) {
                    existingPosition.setName(pos.getName());
                    structureService.updatePosition(existingPosition);
                    log.trace("[CONFIG TRANSFER] Position {} updated", posDto.getMetadata().getDisplayValue());
                    assignRolesToPosition(posDto.getRoles(), existingPosition);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.POSITIONS, pos.getSymbol());
                }
                importedPositions.add(existingPosition);
            } else {
                structureService.createPosition(pos);
                log.trace("[CONFIG TRANSFER] Position {} created", posDto.getMetadata().getDisplayValue());
                // This runs after createPosition because assignRolesToPosition detaches and adds
                // roles by the position's id.
                assignRolesToPosition(posDto.getRoles(), pos);
                importedPositions.add(pos);
                importAudit.addElement(ConfigurationTransferAudit.ElementType.POSITIONS, pos.getSymbol());
            }
        }
        // Higher positions are linked in a second pass, so a position listed before its superior
        // still finds it in importedPositions.
        importHigherPosition(positionsDto, importedPositions, isOverrideMode);
        return importedPositions;
    }

    private void importHigherPosition(List<ConfigurationDtoPosition> positionsDto, List<Position> importedPositions, boolean isOverrideMode) {
        for (ConfigurationDtoPosition posDto : positionsDto) {
            Position position = importedPositions.stream()
                    .filter(p -> p.getSymbol().equals(posDto.getSymbol()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Position " + posDto.getSymbol() + " not exist in imported positions"));
            // An unselected higher-position reference leaves the stored link untouched, even in
            // override mode.
            if (posDto.getHigherPosition() != null && !posDto.getHigherPosition().getMetadata().isSelected()) {
                continue;
            }
            Position higherPosition = getHigherPosition(importedPositions, posDto);
            // For example, P2 with higher position P1 gets P1 set. P3 with no higher position
            // keeps its stored superior unless override mode is on, in which case it is set to
            // null.
            boolean shouldUpdateHigherPosition = higherPosition != null || isOverrideMode;
            if (shouldUpdateHigherPosition) {
                position.setHigherPosition(higherPosition);
                structureService.updatePosition(position);
                log.trace("[CONFIG TRANSFER] Higher position {} for position {} updated",
                        posDto.getHigherPosition() != null ? posDto.getHigherPosition().getName() : "null",
                        posDto.getMetadata().getDisplayValue());
            }
        }
    }

    /**
     * Returns null only when the DTO names no superior. A named superior that is missing from
     * importedPositions throws.
     */
    private Position getHigherPosition(List<Position> importedPositions, ConfigurationDtoPosition posDto) {
        if (posDto.getHigherPosition() == null) {
            return null;
        }
        return importedPositions.stream()
                .filter(p -> p.getSymbol().equals(posDto.getHigherPosition().getSymbol()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Position " + posDto.getHigherPosition().getSymbol() + " not exist in imported positions"));
    }

    /**
     * Replaces a position's roles with those in a selected container. A null or unselected
     * container changes nothing. A selected one always detaches every current role first, so a
     * selected empty list leaves the position with no roles.
     */
    private void assignRolesToPosition(ConfigurationDtoRolesContainer rolesContainer, Position position) {
        if (rolesContainer == null || !rolesContainer.getMetadata().isSelected()) {
            return;
        }
        roleService.detachAllRoles(position.getId());
        List<ConfigurationDtoRole> roles = rolesContainer.getList();
        if (CollectionUtils.isEmpty(roles)) {
            return;
        }
        for (ConfigurationDtoRole role : roles) {
            // Roles are looked up by package id, process definition id and role id. A role that
            // does not exist in the system is logged as a warning and skipped, and the import
            // continues.
            Role existingRole = roleService.getRole(role.getPackageId(), role.getProcessDefId(), role.getRoleId());
            if (existingRole == null) {
                log.warn("Role {} defined for position [{}] does not exists", role.getMetadata().getDisplayValue(), position.getName());
            } else {
                roleService.addRole(position.getId(), existingRole.getId());
                log.trace("[CONFIG TRANSFER] Role {} added to position {}",
                        role.getMetadata().getDisplayValue(),
                        position.getName());
            }
        }
    }

    /**
     * Call this after both importConfiguration methods, because it resolves units from
     * importedOrgUnits and positions from importedPositions. A unit reference is applied with the
     * same rule as higher positions: set when found, cleared only in override mode when absent,
     * and skipped when unselected.
     */
    public void importRelationships(List<ConfigurationDtoPosition> positionsDto, List<Position> importedPositions, List<OrganizationalUnit> importedOrgUnits, boolean isOverrideMode) {
        for (ConfigurationDtoPosition pDto : positionsDto) {
            Position position = importedPositions.stream()
                    .filter(p -> p.getSymbol().equals(pDto.getSymbol()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Position " + pDto.getSymbol() + " not exist in imported positions"));
            if (pDto.getOrganizationalUnit() != null && !pDto.getOrganizationalUnit().getMetadata().isSelected()) {
                continue;
            }
            OrganizationalUnit orgUnit = getOrgUnit(importedOrgUnits, pDto);
            boolean shouldUpdateOrgUnit = orgUnit != null || isOverrideMode;
            if (shouldUpdateOrgUnit) {
                position.setOrganizationalUnit(orgUnit);
                structureService.updatePosition(position);
                log.trace("[CONFIG TRANSFER] Org unit {} for position {} updated",
                        pDto.getOrganizationalUnit() != null ? pDto.getOrganizationalUnit().getName() : "null",
                        pDto.getMetadata().getDisplayValue());
            }
        }
    }

    private OrganizationalUnit getOrgUnit(List<OrganizationalUnit> importedOrgUnits, ConfigurationDtoPosition pDto) {
        // Null here means the position belongs to no unit. Whether that clears the stored unit is
        // decided by the caller's override check.
        if (pDto.getOrganizationalUnit() == null) {
            return null;
        }
        return importedOrgUnits.stream()
                .filter(ou -> ou.getSymbol().equals(pDto.getOrganizationalUnit().getSymbol()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Organizational unit " + pDto.getOrganizationalUnit().getSymbol() + " not exist in imported organizational units"));
    }
}
