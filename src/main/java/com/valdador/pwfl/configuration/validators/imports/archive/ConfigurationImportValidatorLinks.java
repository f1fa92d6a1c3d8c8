/*
 * Reports selected archive links whose names collide, as a single LINK_DUPLICATE error naming each
 * repeated link name; an absent archive section produces no errors.
 */
package com.valdador.pwfl.configuration.validators.imports.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinksContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorLinks implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();

        if(config.getArchive() != null){
            ConfigurationDtoLinksContainer links = config.getArchive().getLinks();
            // The selection filter is applied first, so duplicates among unselected links are
            // never reported.
            validLinksNameDuplicates(links.getOnlySelectedElements(), errors);
        }

        return errors;
    }

    private void validLinksNameDuplicates(List<ConfigurationDtoLink> links, List<ConfigurationElementTransferValidatorResult> errors) {
        // Link names go to the shared duplicate finder: an empty set adds nothing, and any other
        // adds exactly one error.
        Set<String> duplicates = CollectionsUtils.findDuplicates(
                links.stream().map(ConfigurationDtoLink::getName));
        if(duplicates.size() > 0){
            // The duplicated names are comma-joined into the message's only argument.
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_LINKS_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(ConfigurationElementTransferValidatorResult.error(
                    ConfigurationTransferValidationErrorType.LINK_DUPLICATE, msg));
        }
    }

}
