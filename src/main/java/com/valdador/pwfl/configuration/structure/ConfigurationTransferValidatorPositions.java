/*
 * Checks that the references held by selected positions stay inside the transferred selection.
 * Each position's org unit must be a selected org unit, and each higher position must itself be a
 * selected position. Missing targets are grouped by the target's symbol, giving one result per
 * missing target that lists every position pointing at it. The result list is new on each call and
 * stays empty when there is no structure or no positions container.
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
public class ConfigurationTransferValidatorPositions implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        if (config.getStructure() != null) {
            ConfigurationDtoPositionsContainer positions = config.getStructure().getPositions();
            if (positions != null) {
                // Both checks use only the selected positions, so an unselected position is
                // neither checked nor accepted as a higher position.
                List<ConfigurationDtoPosition> selectedPositions = positions.getOnlySelectedElements();
                // The org units container is passed as it is, possibly null, and the org unit
                // check handles that case.
                validPositionOrgUnitExist(selectedPositions, config.getStructure().getOrgunits(), errors);
                validPositionHigherPosExist(selectedPositions, errors);
            }
        }
        return errors;
    }

    private void validPositionOrgUnitExist(List<ConfigurationDtoPosition> positions, ConfigurationDtoOrgUnitsContainer orgUnits, List<ConfigurationElementTransferValidatorResult> errors) {
        Map<String, Set<String>> ouNotExistForPos = new HashMap<>();
        // Without an org units container there is no selected list, and every org unit reference
        // then counts as missing.
        List<ConfigurationDtoOrgUnit> selectedOrgUnits = orgUnits != null ? orgUnits.getOnlySelectedElements() : null;
        for (ConfigurationDtoPosition p : positions) {
            if (p.getOrganizationalUnit() != null) {
                ConfigurationDtoOrgUnit ou = p.getOrganizationalUnit();
                // orgUnits == null is tested first, so the null selectedOrgUnits is never
                // dereferenced in that case.
                if (orgUnits == null || !selectedOrgUnits.contains(ou)) {
                    ouNotExistForPos.computeIfAbsent(ou.getSymbol(), (k) -> new HashSet<>())
                            .add(p.getSymbol());
                }
            }
        }
        // Example: positions P1 and P2 both belong to unselected unit U, giving one result with U
        // and "P1, P2". The referring symbols are sorted, but results for different units come in
        // HashMap order.
        ouNotExistForPos.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_POSITIONS_ORG_UNIT_NOT_EXIST",
                    new Object[]{k, v.stream().sorted().collect(Collectors.joining(", "))});
            errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType
                    .POSITIONS_ORG_UNIT_NOT_EXIST, msg));
        });
    }

    private void validPositionHigherPosExist(List<ConfigurationDtoPosition> positions, List<ConfigurationElementTransferValidatorResult> errors) {
        Map<String, Set<String>> highPosNotExistForPos = new HashMap<>();
        for (ConfigurationDtoPosition p : positions) {
            // List.contains compares with the DTO's equals, so a higher position that is equal to
            // a selected one counts as present.
            if (p.getHigherPosition() != null && !positions.contains(p.getHigherPosition())) {
                highPosNotExistForPos.computeIfAbsent(p.getHigherPosition().getSymbol(), (k) -> new HashSet<>())
                        .add(p.getSymbol());
            }
        }
        // One error is produced per missing higher position, and its referring symbols are sorted
        // and joined with ", ".
        highPosNotExistForPos.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_POSITIONS_HIGHER_POS_NOT_EXIST",
                    new Object[]{k, v.stream().sorted().collect(Collectors.joining(", "))});
            errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType
                    .POSITIONS_HIGHER_POS_NOT_EXIST, msg));
        });
    }

}
