/*
 * Checks an imported configuration for selected links that share a name and reports all such names
 * in one LINK_DUPLICATE error with a localized message. A configuration without an archive section
 * yields an empty result.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinksContainer;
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
        // Only links marked selected are checked, so unselected entries may repeat a name.
        if (config.getArchive() != null) {
            ConfigurationDtoLinksContainer links = config.getArchive().getLinks();
            validLinksNameDuplicates(links.getOnlySelectedElements(), errors);
        }
        return errors;
    }

    private void validLinksNameDuplicates(List<ConfigurationDtoLink> links, List<ConfigurationElementTransferValidatorResult> errors) {
        // Each repeated name appears once in the set. All of them are joined with commas into one
        // message argument, giving a single error however many names clash.
        Set<String> duplicates = CollectionsUtils.findDuplicates(links.stream().map(ConfigurationDtoLink::getName));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_LINKS_DUPLICATE", String.join(",", duplicates));
            errors.add(ConfigurationElementTransferValidatorResult.error(
                    ConfigurationTransferValidationErrorType.LINK_DUPLICATE, msg)
            );
        }
    }

}
