/*
 * Reports selected users in an imported configuration whose user names repeat. validate reads the
 * users container, checks only its selected elements, and returns the error list. That list stays
 * empty unless some selected user name occurs more than once.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUsersContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorUsers implements ConfigurationElementTransferValidator {

	@Override
	public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
		List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
		// The root must hold a users container, because the next call dereferences it with no null
		// check.
		ConfigurationDtoUsersContainer users = config.getUsers();
		
		// Only selected users are compared, so an unselected user may share a name with a selected
		// one without any error.
		validUserNameDuplicates(users.getOnlySelectedElements(), errors);
		
		return errors;
	}

	private void validUserNameDuplicates(List<ConfigurationDtoUser> users, List<ConfigurationElementTransferValidatorResult> errors) {
		// Every repeat is folded into a single USERS_DUPLICATE error. If u1 and u2 both repeat,
		// the argument becomes u1,u2, in the order the returned set iterates.
		Set<String> duplicates = CollectionsUtils.findDuplicates(users.stream().map(ConfigurationDtoUser::getUserName));
		if(duplicates.size() > 0) {
			String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_USERS_DUPLICATE", String.join(",", duplicates));
			errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.USERS_DUPLICATE, msg));
		}
	}

}
