/*
 * Reports selected groups in an imported configuration that share a name. validate takes the
 * groups container from the root and passes only its selected elements to the duplicate check.
 * That check appends to the error list, which validate returns; the list stays empty when no name
 * repeats.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroupsContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorGroups implements ConfigurationElementTransferValidator {

	@Override
	public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
		List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
		// The root must carry a groups container, because it is dereferenced here without a null
		// check.
		ConfigurationDtoGroupsContainer groups = config.getGroups();
		
		// Unselected groups are left out, so a name repeated only among groups not chosen for
		// transfer raises no error.
		validGroupNameDuplicates(groups.getOnlySelectedElements(), errors);
		
		return errors;
	}

	private void validGroupNameDuplicates(List<ConfigurationDtoGroup> groups, List<ConfigurationElementTransferValidatorResult> errors) {
		// All repeated names share one GROUPS_DUPLICATE error. With duplicates Sales and HR, the
		// message argument is Sales,HR, joined by a bare comma in the set's iteration order.
		Set<String> duplicates = CollectionsUtils.findDuplicates(groups.stream().map(ConfigurationDtoGroup::getName));
		if(duplicates.size() > 0) {
			String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_GROUPS_DUPLICATE", String.join(",", duplicates));
			errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.GROUPS_DUPLICATE, msg));
		}
	}

}
