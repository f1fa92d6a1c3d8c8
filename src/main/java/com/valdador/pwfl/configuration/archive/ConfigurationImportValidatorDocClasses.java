/*
 * Checks an imported configuration for selected document classes that share a name and reports all
 * such names in one DOC_CLASS_DUPLICATE error with a localized message. A configuration with no
 * archive section produces no errors.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassesContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorDocClasses implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        // Only document classes marked selected are compared, so a repeated name among unselected
        // entries is not reported.
        if (config.getArchive() != null) {
            ConfigurationDtoDocumentClassesContainer docClasses = config.getArchive().getDocClasses();
            validDocClassesNameDuplicates(docClasses.getOnlySelectedElements(), errors);
        }
        return errors;
    }

    private void validDocClassesNameDuplicates(List<ConfigurationDtoDocumentClass> docClasses,
                                               List<ConfigurationElementTransferValidatorResult> errors) {
        // Each repeated name is in the set once. Joined with commas, they form the one argument of
        // a single error, so three clashing names give one error listing all three.
        Set<String> duplicates = CollectionsUtils.findDuplicates(docClasses.stream().map(ConfigurationDtoDocumentClass::getName));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_DOC_CLASS_DUPLICATE", String.join(",", duplicates));
            errors.add(ConfigurationElementTransferValidatorResult.error(
                    ConfigurationTransferValidationErrorType.DOC_CLASS_DUPLICATE, msg)
            );
        }
    }

}
