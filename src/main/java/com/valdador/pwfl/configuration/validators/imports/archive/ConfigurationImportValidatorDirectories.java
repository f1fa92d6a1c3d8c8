/*
 * Guards an import against two selected archive directories having the same directory name. All
 * such names go into one DIRECTORIES_DUPLICATE error, and the list stays empty when the archive
 * section is absent.
 */
package com.valdador.pwfl.configuration.validators.imports.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectoriesContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidator;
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

        if(config.getArchive() != null){
            ConfigurationDtoDirectoriesContainer directories = config.getArchive().getDirectories();
            // Unselected directories are left out before comparing, so they never count toward a
            // duplicate.
            validDirectoryNameDuplicates(directories.getOnlySelectedElements(), errors);
        }

        return errors;
    }

    private void validDirectoryNameDuplicates(List<ConfigurationDtoDirectory> directories,
                                              List<ConfigurationElementTransferValidatorResult> errors){
        // Each directory contributes its directory name, and since the result is a set, each name
        // it holds appears in the message once.
        Set<String> duplicates = CollectionsUtils.findDuplicates(
                directories.stream().map(ConfigurationDtoDirectory::getDirectoryName));
        if(duplicates.size() > 0){
            // The message takes a single argument: the duplicated names joined by a comma with no
            // space.
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_DIRECTORIES_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(ConfigurationElementTransferValidatorResult.error(
                    ConfigurationTransferValidationErrorType.DIRECTORIES_DUPLICATE, msg));
        }
    }

}
