/*
 * Detects selected archive document classes that share a name and reports them together as one
 * DOC_CLASS_DUPLICATE error. The key is getName, the same property the process validator matches
 * process and view references against.
 */
package com.valdador.pwfl.configuration.validators.imports.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassesContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidator;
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

        if(config.getArchive() != null){
            ConfigurationDtoDocumentClassesContainer docClasses = config.getArchive().getDocClasses();
            // Only the selected classes are passed on; a missing archive section skips the check
            // and leaves the result empty.
            validDocClassesNameDuplicates(docClasses.getOnlySelectedElements(), errors);
        }

        return errors;
    }

    private void validDocClassesNameDuplicates(List<ConfigurationDtoDocumentClass> docClasses,
                                               List<ConfigurationElementTransferValidatorResult> errors) {
        // Each class's name is handed to the shared duplicate finder; an empty result adds no
        // error.
        Set<String> duplicates = CollectionsUtils.findDuplicates(
                docClasses.stream().map(ConfigurationDtoDocumentClass::getName));
        if(duplicates.size() > 0){
            // One message covers all duplicates, comma-joined in the set's iteration order.
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_DOC_CLASS_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(ConfigurationElementTransferValidatorResult.error(
                    ConfigurationTransferValidationErrorType.DOC_CLASS_DUPLICATE, msg));
        }
    }

}
