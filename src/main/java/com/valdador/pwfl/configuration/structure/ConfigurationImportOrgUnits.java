/*
 * Imports organizational units in two passes and offers a separate step for director positions.
 * importConfiguration matches each DTO to a stored unit by symbol. It creates missing units,
 * renames existing ones in override mode, and then links parents among the imported units.
 * importRelationships must run afterwards with the already-imported positions, because it resolves
 * director positions by symbol in that list. Parent or director symbols that cannot be found throw
 * IllegalArgumentException.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ConfigurationImportOrgUnits {

    @Autowired
    private OrganizationalUnitFinder orgUnitFinder;

    @Autowired
    private StructureService structureService;

    /**
     * Returns one unit per DTO in input order, whether it was created, updated or left as stored.
     * Only created and overridden units are recorded in the audit.
     */
    public List<OrganizationalUnit> importConfiguration(List<ConfigurationDtoOrgUnit> ousDto, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        List<OrganizationalUnit> ousInBase = orgUnitFinder.getAll();
        List<OrganizationalUnit> importedOus = new ArrayList<>();
        if (CollectionUtils.isEmpty(ousDto)) {
            return importedOus;
        }
        for (ConfigurationDtoOrgUnit ouDto : ousDto) {
            OrganizationalUnit ou = ConfigurationDtoOrgUnitConverter.convertToEntity(ouDto);
            // Matching uses exact symbol equality; the DTO's name never affects which stored unit
            // is chosen.
            Optional<OrganizationalUnit> ouInBase = ousInBase.stream().filter(o -> o.getSymbol().equals(ou.getSymbol())).findFirst();
            if (ouInBase.isPresent()) {
                OrganizationalUnit existingOrgUnit = ouInBase.get();
                // Without override mode an existing unit keeps its stored name and is not audited.
                // It still joins the result so that later passes can link to it.
                if (isOverrideMode) {
                    existingOrgUnit.setName(ou.getName());
                    structureService.updateOrganizationalUnit(existingOrgUnit);
                    log.trace("[CONFIG TRANSFER] Org unit {} updated", ouDto.getMetadata().getDisplayValue());
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.ORG_UNITS, ou.getSymbol());
                }
                importedOus.add(existingOrgUnit);
            } else {
                structureService.createOrganizationalUnit(ou);
                log.trace("[CONFIG TRANSFER] Org unit {} updated", ouDto.getMetadata().getDisplayValue());
                importAudit.addElement(ConfigurationTransferAudit.ElementType.ORG_UNITS, ou.getSymbol());
                importedOus.add(ou);
            }
        }
        // Parents are linked only after every DTO has a unit in importedOus, so a child listed
        // before its parent still resolves.
        importHigherOrgUnit(ousDto, importedOus, isOverrideMode);
        return importedOus;
    }

    private void importHigherOrgUnit(List<ConfigurationDtoOrgUnit> ousDto, List<OrganizationalUnit> importedOus, boolean isOverrideMode) {
        for (ConfigurationDtoOrgUnit ouDto : ousDto) {
            OrganizationalUnit orgUnit = importedOus.stream().filter(ou -> ou.getSymbol().equals(ouDto.getSymbol()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Organizational unit " + ouDto.getSymbol() + " does not exist in imported organizational units"));
            // A parent reference whose metadata is not selected is skipped entirely, which leaves
            // the stored link unchanged even in override mode.
            if (ouDto.getHigherOrganizationalUnit() != null && !ouDto.getHigherOrganizationalUnit().getMetadata().isSelected()) {
                continue;
            }
            OrganizationalUnit higherOrgUnit = getHigherOrgUnit(importedOus, ouDto);
            // A found parent is always written. When the DTO has no parent, null is written only
            // in override mode, which clears the stored link; otherwise the link is left as it is.
            // For example, unit B with parent A gets A set. Unit C with no parent keeps its stored
            // parent unless override mode is on.
            boolean shouldUpdateHigherOrgUnit = higherOrgUnit != null || isOverrideMode;
            if (shouldUpdateHigherOrgUnit) {
                orgUnit.setHigherOrganizationalUnit(higherOrgUnit);
                structureService.updateOrganizationalUnit(orgUnit);
                log.trace("[CONFIG TRANSFER] Higher org unit {} for org unit {} updated",
                        ouDto.getHigherOrganizationalUnit() != null ? ouDto.getHigherOrganizationalUnit().getName() : "null",
                        ouDto.getMetadata().getDisplayValue());
            }
        }
    }

    private OrganizationalUnit getHigherOrgUnit(List<OrganizationalUnit> importedOus, ConfigurationDtoOrgUnit ouDto) {
        // Null means the DTO has no parent. A parent symbol that is absent from importedOus throws
        // instead of returning null.
        if (ouDto.getHigherOrganizationalUnit() == null) {
            return null;
        }
        return importedOus.stream()
                .filter(ou -> ou.getSymbol().equals(ouDto.getHigherOrganizationalUnit().getSymbol()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Organizational unit " + ouDto.getHigherOrganizationalUnit().getSymbol() + " does not exist in imported organizational units"));
    }

    /**
     * Follows the same rule as the parent pass: a resolved director is always set, and an absent
     * one clears the stored director only in override mode. Unlike that pass, there is no
     * selection check on the director reference.
     */
    public void importRelationships(List<ConfigurationDtoOrgUnit> ousDto, List<OrganizationalUnit> importedOrgUnits, List<Position> importedPositions, boolean isOverrideMode) {
        for (ConfigurationDtoOrgUnit ouDto : ousDto) {
            OrganizationalUnit orgUnit = importedOrgUnits.stream().filter(ou -> ou.getSymbol().equals(ouDto.getSymbol()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Organizational unit " + ouDto.getSymbol() + " does not exist in imported organizational units"));
            Position dirPosition = getDirPosition(importedPositions, ouDto);
            boolean shouldUpdateDirPosition = dirPosition != null || isOverrideMode;
            if (shouldUpdateDirPosition) {
                orgUnit.setDirectorPosition(dirPosition);
                structureService.updateOrganizationalUnit(orgUnit);
                log.trace("[CONFIG TRANSFER] Director position {} for org unit {} updated",
                        ouDto.getDirectorPosition() != null ? ouDto.getDirectorPosition().getName() : "null",
                        ouDto.getMetadata().getDisplayValue());
            }
        }
    }

    private Position getDirPosition(List<Position> importedPositions, ConfigurationDtoOrgUnit ouDto) {
        if (ouDto.getDirectorPosition() == null) {
            return null;
        }
        return importedPositions.stream()
                .filter(p -> p.getSymbol().equals(ouDto.getDirectorPosition().getSymbol()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Position " + ouDto.getDirectorPosition().getSymbol() + " does not exist in imported positions"));
    }
}
