/*
 * Imports organizational units and links them in separate passes. importConfiguration matches each
 * converted unit by symbol against every stored unit: an existing unit is reused as is and its DTO
 * is marked not overridable, while a new unit is created and audited. Only DTOs still marked
 * overridable, which here means newly created units, then get their higher unit set from the
 * imported list, so a parent may appear later in the input. importRelationships relies on those
 * flags and on the returned list. It must therefore run afterwards with the same DTOs and the
 * imported positions to set director positions.
 */
package com.valdador.pwfl.configuration.imports.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.structure.ConfigurationDtoOrgUnitConverter;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationImportOrgUnits {

    @Autowired
    private OrganizationalUnitFinder orgUnitFinder;
    @Autowired
    private StructureService structureService;

    public List<OrganizationalUnit> importConfiguration(List<ConfigurationDtoOrgUnit> ousDto, ConfigurationTransferAudit importAudit) {
        // Stored units are read once and matched in memory; units created in the loop below are
        // not added to this list.
        List<OrganizationalUnit> ousInBase = orgUnitFinder.getAll();
        List<OrganizationalUnit> importedOus = new ArrayList<>();
        // With null or empty input nothing is created, and an empty list is returned.
        if (CollectionUtils.isNotEmpty(ousDto)) {
            for (ConfigurationDtoOrgUnit ouDto : ousDto) {
                OrganizationalUnit ou = ConfigurationDtoOrgUnitConverter.convertToEntity(ouDto);
                Optional<OrganizationalUnit> ouInBase = ousInBase.stream().filter(o -> o.getSymbol().equals(ou.getSymbol())).findAny();
                if (ouInBase.isPresent()) {
                    //existing units are never overridden
                    ouDto.getMetadata().setCanBeOverride(false);
                    if (ouDto.getMetadata().isCanBeOverride()) {
                        ouInBase.get().setName(ou.getName());
                        structureService.updateOrganizationalUnit(ouInBase.get());
                    }
                    importedOus.add(ouInBase.get());
                } else {
                    structureService.createOrganizationalUnit(ou);
                    importedOus.add(ou);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.ORG_UNITS, ou.getSymbol());
                }
            }
            // Parent links are set only after the loop, when every imported unit, new or existing,
            // is in importedOus.
            importHigherOrgUnit(ousDto, importedOus);
        }
        return importedOus;
    }

    /**
     * For each overridable DTO, finds its unit in importedOus by symbol. It points that unit at
     * the imported unit matching the selected higher unit's symbol, or clears the parent when none
     * is given or selected, and then saves it. Example: a new unit A with selected parent B, where
     * B is already stored, gets the stored B as parent because B was added to importedOus. A unit
     * or parent symbol that is not among the imported units throws IllegalArgumentException.
     */
    private void importHigherOrgUnit(List<ConfigurationDtoOrgUnit> ousDto, List<OrganizationalUnit> importedOus) {
        for (ConfigurationDtoOrgUnit ouDto : ousDto) {
            if (ouDto.getMetadata().isCanBeOverride()) {
                Optional<OrganizationalUnit> orgUnit = importedOus.stream().filter(ou -> ou.getSymbol().equals(ouDto.getSymbol())).findFirst();
                if (orgUnit.isPresent()) {
                    if (ouDto.getHigherOrganizationalUnit() != null && ouDto.getHigherOrganizationalUnit().getMetadata().isSelected()) {
                        Optional<OrganizationalUnit> higherOrgUnit = importedOus.stream().filter(ou -> ou.getSymbol().equals(ouDto.getHigherOrganizationalUnit().getSymbol())).findFirst();
                        if (higherOrgUnit.isPresent()) {
                            orgUnit.get().setHigherOrganizationalUnit(higherOrgUnit.get());
                        } else {
                            throw new IllegalArgumentException("Organizational unit " + ouDto.getHigherOrganizationalUnit().getSymbol() + "not exist in imported organizational units");
                        }
                    } else {
                        orgUnit.get().setHigherOrganizationalUnit(null);
                    }
                    structureService.updateOrganizationalUnit(orgUnit.get());
                } else {
                    throw new IllegalArgumentException("Organizational unit " + ouDto.getSymbol() + "not exist in imported organizational units");
                }
            }
        }
    }

    /**
     * Sets or clears the director position of each overridable unit from the positions imported
     * alongside. Units that already existed are left untouched because their flags were cleared
     * during import. A director symbol missing from importedPositions, or a unit missing from
     * importedOrgUnits, throws IllegalArgumentException.
     */
    public void importRelationships(List<ConfigurationDtoOrgUnit> ousDto, List<OrganizationalUnit> importedOrgUnits, List<Position> importedPositions) {
        for (ConfigurationDtoOrgUnit ouDto : ousDto) {
            if (ouDto.getMetadata().isCanBeOverride()) {
                Optional<OrganizationalUnit> orgUnit = importedOrgUnits.stream().filter(ou -> ou.getSymbol().equals(ouDto.getSymbol())).findFirst();
                if (orgUnit.isPresent()) {
                    if (ouDto.getDirectorPosition() != null) {
                        Optional<Position> dirPosition = importedPositions.stream().filter(p -> p.getSymbol().equals(ouDto.getDirectorPosition().getSymbol())).findFirst();
                        if (dirPosition.isPresent()) {
                            orgUnit.get().setDirectorPosition(dirPosition.get());
                        } else {
                            throw new IllegalArgumentException("Position " + ouDto.getDirectorPosition().getSymbol() + "not exist in imported positions");
                        }
                    } else {
                        // A DTO without a director position clears any director set earlier.
                        orgUnit.get().setDirectorPosition(null);
                    }
                    structureService.updateOrganizationalUnit(orgUnit.get());
                } else {
                    throw new IllegalArgumentException("Organizational unit " + ouDto.getSymbol() + "not exist in imported organizational units");
                }
            }
        }
    }

}
