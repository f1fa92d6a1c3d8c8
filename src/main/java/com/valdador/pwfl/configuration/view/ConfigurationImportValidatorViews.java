/*
 * Checks an import configuration for private views whose owner will not exist after the import. An
 * owner is treated as existing if a user with that name is already in the database or is among the
 * users selected in the same import. Missing owners are grouped with the names of their views, and
 * one error is added per missing owner.
 */
package com.valdador.pwfl.configuration.view;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUsersContainer;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewsPrivateContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConfigurationImportValidatorViews implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        // When the configuration has no views section, nothing is checked and an empty list is
        // returned.
        if (config.getViews() != null) {
            final ConfigurationDtoViewsPrivateContainer privateViews = config.getViews().getPrivateViews();
            validAllPrivateViewsUsersExist(privateViews.getOnlySelectedElements(), config.getUsers(), errors);
        }
        return errors;
    }

    private void validAllPrivateViewsUsersExist(final List<ConfigurationDtoView> privateViews, final ConfigurationDtoUsersContainer users, final List<ConfigurationElementTransferValidatorResult> errors) {
        // The key is the missing owner's user name and the value holds their view names; the set
        // drops repeated view names.
        Map<String, Set<String>> usersNotExistForViews = new HashMap<>();

        final List<String> selectedUsers = users.getOnlySelectedElements()
                .stream()
                .map(ConfigurationDtoUser::getUserName)
                .collect(Collectors.toList());

        UserFinder uf = FinderFactory.getUserFinder();
        List<User> usersInBase = uf.getAll();

        for (ConfigurationDtoView v : privateViews) {
            // Only owners missing from the database go on to the second check, against the users
            // selected for import.
            if (usersInBase.stream().noneMatch(u -> u.getUserName().equals(v.getUserName()))) {
                if (!selectedUsers.contains(v.getUserName())) {
                    usersNotExistForViews.computeIfAbsent(v.getUserName(), k -> new HashSet<>()).add(v.getViewName());
                }
            }
        }

        // Errors come out in HashMap order, so their order is not fixed, but the view names inside
        // each message are sorted; for example, views "b" and "a" owned by the missing user "u1"
        // give one error listing "a, b".
        usersNotExistForViews.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_PRIVATE_VIEWS_USER_NOT_EXIST", k, v.stream().sorted().collect(Collectors.joining(", ")));
            errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.PRIVATE_VIEWS_USER_NOT_EXIST, msg));
        });
    }

}
