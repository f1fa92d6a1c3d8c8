/*
 * Checks an imported configuration for private views whose owning user would not exist after
 * import. A user counts as existing if the database holds that user name or the import selects it.
 * validate starts a fresh error list and runs the private check only when the import has a views
 * section. The check gathers the view names of each missing user and then adds one error per user.
 */
package com.valdador.pwfl.configuration.validators.imports.view;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUsersContainer;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewsPrivateContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidator;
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

        // Without a views section the method returns the empty list, so an import with no views
        // always passes this check.
        if(config.getViews() != null){
            ConfigurationDtoViewsPrivateContainer privateViews = config.getViews().getPrivateViews();
            validAllPrivateViewsUsersExist(privateViews.getOnlySelectedElements(), config.getUsers(), errors);
        }
        
        return errors;
    }

    private void validAllPrivateViewsUsersExist(List<ConfigurationDtoView> privateViews, ConfigurationDtoUsersContainer users, List<ConfigurationElementTransferValidatorResult> errors) {
        Map<String, Set<String>> usersNotExistForViews = new HashMap<>();
        // User names chosen for import count as existing, so a view may belong to a user the same
        // import creates.
        List<String> selectedUsers = users.getOnlySelectedElements().stream()
                .map(ConfigurationDtoUser::getUserName).collect(Collectors.toList());
        
        UserFinder uf = FinderFactory.getUserFinder();
        // Every user is loaded once up front, and each view is then matched in memory instead of
        // by a query per view.
        List<User> usersInBase = uf.getAll();
        
        for (ConfigurationDtoView v : privateViews) {
            boolean userExist = usersInBase.stream().anyMatch(u -> u.getUserName().equals(v.getUserName()));
            if (!userExist && !selectedUsers.contains(v.getUserName())){
                // View names are grouped per missing user in a Set, so a repeated view name is
                // listed once. For example, views "A" and "B" of missing user "x" become one entry
                // x → {A, B}.
                usersNotExistForViews.computeIfAbsent(v.getUserName(), k -> new HashSet<>()).add(v.getViewName());
            }
        }
        
        // Each missing user yields one error with its view names sorted and joined by ", ", such
        // as "A, B". HashMap iteration gives the errors of different users no fixed order.
        usersNotExistForViews.forEach((k, v) -> {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_PRIVATE_VIEWS_USER_NOT_EXIST", k,
                            v.stream().sorted().collect(Collectors.joining(", ")));
                    errors.add(ConfigurationElementTransferValidatorResult.error(ConfigurationTransferValidationErrorType.PRIVATE_VIEWS_USER_NOT_EXIST, msg));
                }
        );
    }
}
