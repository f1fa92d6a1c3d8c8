/*
 * Checks that the references held by selected org units stay inside the transferred selection.
 * Each unit's higher org unit must itself be a selected unit, and each unit's director position
 * must be a selected position. Missing targets are grouped by the target's symbol, so each missing
 * target gives one result listing every unit that points at it. The result list is new on each
 * call and stays empty when there is no structure or no org units container.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnitsContainer;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPositionsContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Validation of elements connections during the configuration transfer
 */
public class ConfigurationTransferValidatorOrgUnits implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        if (config.getStructure() != null) {
            ConfigurationDtoOrgUnitsContainer orgUnits = config.getStructure().getOrgunits();
            if (orgUnits != null) {
                // Both checks use this same selected list, so an unselected unit is neither
                // checked nor accepted as a higher unit.
                List<ConfigurationDtoOrgUnit> selectedOrgUnits = orgUnits.getOnlySelectedElements();
                validOrgUnitHigherOrgUnit(selectedOrgUnits, errors);
                // The positions container is passed as it is, possibly null, and the director
                // check handles that case.
                validOrgUnitDirectorPositionExist(selectedOrgUnits, config.getStructure().getPositions(), errors);
            }
        }
        return errors;
    }

    private void validOrgUnitHigherOrgUnit(List<ConfigurationDtoOrgUnit> orgUnits, List<ConfigurationElementTransferValidatorResult> errors) {
        Map<String, Set<String>> highOuNotExistForOu = new HashMap<>();
        for (ConfigurationDtoOrgUnit ou : orgUnits) {
            // List.contains compares with the DTO's equals. Example: if A and B are selected and
            // both name unselected C as their higher unit, the map ends with C -> {A, B}.
            if (ou.getHigherOrganizationalUnit() != null && !orgUnits.contains(ou.getHigherOrganizationalUnit())) {
                highOuNotExistForOu.computeIfAbsent(ou.getHigherOrganizationalUnit().getSymbol(), (k) -> new HashSet<>())
                        .add(ou.getSymbol());
            }
        }
        // HashMap order is not defined, so results for different missing targets may come in any
        // order. Within one result the referring symbols are sorted and joined with ", ", for
        // example "A, B".
        highOuNotExistForOu.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_ORG_UNITS_HIGHER_ORG_UNIT_NOT_EXIST",
                    new Object[]{k, v.stream().sorted().collect(Collectors.joining(", "))});
            errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType
                    .ORG_UNITS_HIGHER_ORG_UNIT_NOT_EXIST, msg));
        });
    }

    private void validOrgUnitDirectorPositionExist(List<ConfigurationDtoOrgUnit> orgUnits, ConfigurationDtoPositionsContainer positions, List<ConfigurationElementTransferValidatorResult> errors) {
        Map<String, Set<String>> dirPosNotExistForOu = new HashMap<>();
        // Without a positions container there is no selected list, and every director reference
        // then counts as missing.
        List<ConfigurationDtoPosition> selectedPositions = positions != null ? positions.getOnlySelectedElements() : null;
        for (ConfigurationDtoOrgUnit ou : orgUnits) {
            if (ou.getDirectorPosition() != null) {
                ConfigurationDtoPosition p = ou.getDirectorPosition();
                // positions == null is tested first, so the null selectedPositions is never
                // dereferenced in that case.
                if (positions == null || !selectedPositions.contains(p)) {
                    // Grouping by the director position's symbol gives one error per missing
                    // position, not one per referring unit.
                    dirPosNotExistForOu.computeIfAbsent(p.getSymbol(), (k) -> new HashSet<>())
                            .add(ou.getSymbol());
                }
            }
        }
        dirPosNotExistForOu.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_ORG_UNITS_DIR_POS_NOT_EXIST",
                    new Object[]{k, v.stream().sorted().collect(Collectors.joining(", "))});
            errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType
                    .ORG_UNITS_DIR_POS_NOT_EXIST, msg));
        });
    }

}
