/*
 * Checks an imported configuration for selected directories that share a directory name and
 * reports every such name in one DIRECTORIES_DUPLICATE error with a localized message. When the
 * configuration has no archive section, the result is an empty list.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectoriesContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorDirectories implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        // Only directories marked selected take part, so unselected entries may repeat a name
        // without an error.
        if (config.getArchive() != null) {
            ConfigurationDtoDirectoriesContainer directories = config.getArchive().getDirectories();
            validDirectoryNameDuplicates(directories.getOnlySelectedElements(), errors);
        }
        return errors;
    }

    private void validDirectoryNameDuplicates(List<ConfigurationDtoDirectory> directories,
                                              List<ConfigurationElementTransferValidatorResult> errors) {
        // The set holds each repeated name once. The names are joined with commas into a single
        // message argument, so any number of clashes produces just one error.
        Set<String> duplicates = CollectionsUtils.findDuplicates(directories.stream().map(ConfigurationDtoDirectory::getDirectoryName));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_DIRECTORIES_DUPLICATE", String.join(",", duplicates));
            errors.add(ConfigurationElementTransferValidatorResult.error(
                    ConfigurationTransferValidationErrorType.DIRECTORIES_DUPLICATE, msg)
            );
        }
    }

}
