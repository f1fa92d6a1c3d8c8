/*
 * Checks that each group, domain and position a selected user refers to is itself present among
 * the selected elements of the configuration being transferred. validate runs the three checks in
 * turn on one shared error list, and only when a users container exists with at least one selected
 * user. Each check first collects misses into a map from the missing name to the set of users who
 * need it. It then adds one error per missing name, listing those users sorted and joined by comma
 * and space. The maps are HashMaps, so the order of the errors is not fixed.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoStructureContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomainsContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroupsContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConfigurationTransferValidatorUsers implements ConfigurationElementTransferValidator {

	@Override
	public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
		List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
		
		if(config.getUsers() != null) {
			List<ConfigurationDtoUser> users = config.getUsers().getOnlySelectedElements();
			// With no selected users nothing is checked, so absent group, domain or structure
			// containers cause no failure in that case.
			if (users.size() > 0) {
				// The groups and domains containers are read without null checks, unlike the
				// structure, so a root with selected users needs both of them.
				validAllUserGroupsExist(users, config.getGroups(), errors);
				validAllUserDomainsExist(users, config.getDomains(), errors);
				validAllUserPositionsExist(users, config.getStructure(), errors);
			}
		}
		
		return errors;
	}

	private void validAllUserGroupsExist(List<ConfigurationDtoUser> userDtoList, ConfigurationDtoGroupsContainer groupsDto,  List<ConfigurationElementTransferValidatorResult> errors) {
		
		Map<String, Set<String>> groupNotExistForUsers = new HashMap<>();
		List<ConfigurationDtoGroup> selectedGroups= groupsDto.getOnlySelectedElements();
		
		for (ConfigurationDtoUser userDto : userDtoList) {
			if(userDto.getUserGroups() != null) {
				userDto.getUserGroups().getOnlySelectedElements().forEach(groupDto -> {
					// Membership is decided by List.contains, and so by the group DTO's equals,
					// against selected groups only. A group that is present but unselected still
					// counts as missing.
					if (!selectedGroups.contains(groupDto)) {
						// Keying by group name merges reports: if u1 and u2 both reference a
						// missing group Sales, the map holds Sales -> {u1, u2}, and one error
						// follows.
						groupNotExistForUsers.computeIfAbsent(groupDto.getName(), k-> new HashSet<String>()).add(userDto.getUserName());
					}
				});
			}
		}
		
		groupNotExistForUsers.forEach((k, v) -> {
			// Users are sorted before joining, so the message text is the same for a given set
			// even though HashSet order is not fixed.
			String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_USERS_GROUP_NOT_EXIST", k, v.stream().sorted().collect(Collectors.joining(", ")));
			errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.USERS_GROUP_NOT_EXIST, msg));
		});

	}
	
	private void validAllUserDomainsExist(List<ConfigurationDtoUser> users, ConfigurationDtoDomainsContainer domains,  List<ConfigurationElementTransferValidatorResult> errors) {
		
		Map<String, Set<String>> domainsNotExistForUsers = new HashMap<>();
		List<ConfigurationDtoDomain> selectedDomains = domains.getOnlySelectedElements();
		
		for (ConfigurationDtoUser u : users) {
			
			// Only names with a slash carry a domain, taken as the text before the first slash.
			// CORP/u1 is checked against a selected domain named CORP, while a plain u1 is never
			// checked.
			if(u.getUserName().contains("/")) {
				String domain = u.getUserName().split("/")[0];
				// Domain names are compared with String.equals, which is case-sensitive, so corp
				// does not match CORP.
				if(selectedDomains.stream().noneMatch(d -> d.getDomainName().equals(domain))) {
					domainsNotExistForUsers.computeIfAbsent(domain, k -> new HashSet<String>()).add(u.getUserName());
				}
			}
		}
		
		domainsNotExistForUsers.forEach((k, v) -> {
			String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_USERS_DOMAIN_NOT_EXIST", k, v.stream().sorted().collect(Collectors.joining(", ")));
			errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.USERS_DOMAIN_NOT_EXIST, msg));
		});

	}
	
	private void validAllUserPositionsExist(List<ConfigurationDtoUser> users, ConfigurationDtoStructureContainer structure,  List<ConfigurationElementTransferValidatorResult> errors) {
		
		Map<String, Set<String>> posNotExistForUsers = new HashMap<>();
		// Starting from an empty list means a missing structure or positions container makes every
		// selected user position count as missing, instead of throwing.
		List<ConfigurationDtoPosition> selectedPositions = new ArrayList<>();
		
		if(structure != null && structure.getPositions() != null) {
			selectedPositions = structure.getPositions().getOnlySelectedElements();
		}
		
		for (ConfigurationDtoUser u : users) {
			if(u.getPositions() != null) {
				for (ConfigurationDtoPosition userPosition : u.getPositions().getOnlySelectedElements()) {
					// As with groups, matching goes through the position DTO's equals, while the
					// report key is the position's symbol.
					if(!selectedPositions.contains(userPosition)) {
						posNotExistForUsers.computeIfAbsent(userPosition.getSymbol(), k -> new HashSet<String>()).add(u.getUserName());
					}
				}
			}
		}
		
		posNotExistForUsers.forEach((k, v) -> {
			String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_USERS_POSITION_NOT_EXIST", k, v.stream().sorted().collect(Collectors.joining(", ")));
			errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.USERS_POSITION_NOT_EXIST, msg));
		});

	}

}
