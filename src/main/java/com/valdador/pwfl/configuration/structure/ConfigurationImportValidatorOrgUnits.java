/*
 * Checks, while a loaded configuration is imported, that no symbol is repeated among its selected
 * org units. It reports all repeated symbols together in at most one ORG_UNITS_DUPLICATE result.
 * validate passes only the selected elements to the duplicate check and returns an empty list when
 * the configuration has no structure.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnitsContainer;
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
public class ConfigurationImportValidatorOrgUnits implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        // A fresh list is built on every call, so the validator holds no state between
        // configurations.
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        if (config.getStructure() != null) {
            ConfigurationDtoOrgUnitsContainer orgUnits = config.getStructure().getOrgunits();
            // Only selected org units are compared, so an unselected unit that shares a symbol
            // with a selected one is not reported.
            validOrgUnitSymbolDuplicates(orgUnits.getOnlySelectedElements(), errors);
        }
        return errors;
    }

    private void validOrgUnitSymbolDuplicates(List<ConfigurationDtoOrgUnit> ous, List<ConfigurationElementTransferValidatorResult> errors) {
        // Units are compared by symbol alone, so two different units with the same symbol count as
        // a clash.
        Set<String> duplicates = CollectionsUtils.findDuplicates(ous.stream().map(ConfigurationDtoOrgUnit::getSymbol));
        if (duplicates.size() > 0) {
            // The repeated symbols are joined with a bare comma, for example "HR,IT", and passed
            // as the single message argument.
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_ORG_UNITS_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.ORG_UNITS_DUPLICATE, msg));
        }
    }

}
