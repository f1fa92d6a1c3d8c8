/*
 * Checks an import configuration for domain names that appear more than once among the selected
 * domains. validate returns a new list, so an empty result means no duplicates were found. All
 * duplicate names are joined into one localized message and reported as a single DOMAINS_DUPLICATE
 * error.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomainsContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorDomains implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        ConfigurationDtoDomainsContainer domains = config.getDomains();
        // Only selected domains are checked; getDomains() must not return null.
        validDomainNameDuplicates(domains.getOnlySelectedElements(), errors);
        return errors;
    }

    private void validDomainNameDuplicates(List<ConfigurationDtoDomain> domains, List<ConfigurationElementTransferValidatorResult> errors) {
        // Example: selected names a, b, a, c, c give duplicates {a, c}, reported as one error with
        // "a,c" in the set's iteration order.
        Set<String> duplicates = CollectionsUtils.findDuplicates(domains.stream().map(ConfigurationDtoDomain::getDomainName));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_DOMAINS_DUPLICATE", String.join(",", duplicates));
            errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.DOMAINS_DUPLICATE, msg));
        }
    }
}
