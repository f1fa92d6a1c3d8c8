/*
 * Before import, finds owners of selected dashboards that neither exist in the system nor are
 * among the users selected for the same import, in both cases only for dashboards without selected
 * shares, since the importer moves only shared dashboards to admin. It returns one error per such
 * owner, naming all of that owner's affected dashboards.
 */
package com.valdador.pwfl.configuration.dashboard;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoSystemRoot;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboard;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationImportValidatorDashboards implements ConfigurationElementTransferValidator {
    @Autowired
    private MessageHelperBean messageHelperBean;

    @Autowired
    private UserFinder userFinder;

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();

        // Without a dashboards section there is nothing to check, and an empty list is returned.
        if (config.getDashboards() != null) {
            List<ConfigurationDtoDashboard> dashboards = config.getDashboards().getOnlySelectedElements();
            errors.addAll(validNotSharedDashboardsUsersExist(dashboards, config));
        }

        return errors;
    }

    private List<ConfigurationElementTransferValidatorResult> validNotSharedDashboardsUsersExist(List<ConfigurationDtoDashboard> dashboards, ConfigurationDtoSystemRoot systemConfig) {
        List<ConfigurationElementTransferValidatorResult> errors = new LinkedList<>();

        // Groups dashboard names by missing owner so each owner produces only one message.
        Multimap<String, String> usersNotExistForDashboards = ArrayListMultimap.create();

        List<String> existingUsers = getExistingUsers(systemConfig);

        for (ConfigurationDtoDashboard dashboard : dashboards) {

            // A dashboard with at least one selected share passes even if its owner is unknown,
            // because the importer can move it to admin.
            if (
                !existingUsers.contains(dashboard.getOwner())
                && (dashboard.getShares() == null || CollectionUtils.isEmpty(dashboard.getShares().getOnlySelectedElements()))) {
                usersNotExistForDashboards.put(dashboard.getOwner(), dashboard.getName());
            }
        }

        for (String userName : usersNotExistForDashboards.keySet()) {
            String msg = messageHelperBean.getMessage("DASHBOARD_CONFIG_TRANSFER_VALIDATOR_USER_NOT_EXIST", new Object[]{
                    userName,
                    usersNotExistForDashboards.get(userName).stream().sorted().collect(Collectors.joining(", ")
                    )
            });

            errors.add(ConfigurationElementTransferValidatorResult.error(msg));
        }

        return errors;
    }

    /**
     * Combines user names already in the system with users selected in the same transfer, so an
     * owner created by that import counts as existing.
     */
    private List<String> getExistingUsers(ConfigurationDtoSystemRoot systemConfig) {
        List<User> usersInBase = userFinder.getAll();

        List<String> allUsers = usersInBase.stream().map(User::getUserName).collect(Collectors.toList());

        allUsers.addAll(systemConfig.getSelectedUsers());
        return allUsers;
    }
}
