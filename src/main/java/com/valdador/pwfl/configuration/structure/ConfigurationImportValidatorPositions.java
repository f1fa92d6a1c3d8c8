/*
 * Checks, while a loaded configuration is imported, that no symbol is repeated among its selected
 * positions. It reports all repeated symbols together in at most one POSITIONS_DUPLICATE result.
 * validate passes only the selected elements to the duplicate check and returns an empty list when
 * the configuration has no structure.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPositionsContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Validation of elements in a loaded configuration during its import
 */
public class ConfigurationImportValidatorPositions implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        // A fresh list is built on every call, so the validator holds no state between
        // configurations.
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        if (config.getStructure() != null) {
            ConfigurationDtoPositionsContainer positions = config.getStructure().getPositions();
            // Only selected positions are compared, so an unselected position that shares a symbol
            // with a selected one is not reported.
            validPositionSymbolDuplicates(positions.getOnlySelectedElements(), errors);
        }
        return errors;
    }

    private void validPositionSymbolDuplicates(List<ConfigurationDtoPosition> positions, List<ConfigurationElementTransferValidatorResult> errors) {
        // Positions are compared by symbol alone, so two different positions with the same symbol
        // count as a clash.
        Set<String> duplicates = CollectionsUtils.findDuplicates(positions.stream().map(ConfigurationDtoPosition::getSymbol));
        if (duplicates.size() > 0) {
            // The repeated symbols are joined with a bare comma, for example "P1,P2", and passed
            // as the single message argument.
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_POSITIONS_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.POSITIONS_DUPLICATE, msg));
        }
    }

}
