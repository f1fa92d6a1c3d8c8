/*
 * Moves a deactivated user's dashboards to another user inside one transaction. The target is the
 * user chosen under the dashboard hook key, or the user named admin when no choice was made. Each
 * dashboard gets the new owner and, if its name clashes with one the target already owns, a
 * numbered suffix; it is then saved through the dashboard service. Once every dashboard has been
 * moved, the deactivated user's dashboard shares are removed.
 */
package com.valdador.pwfl.dashboard.hook.helper;

import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.dashboard.hook.DeactivateUserHook;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.dashboard.persistence.DashboardShareDao;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class DeactivateUserHookHelper {

    private static final String DEFAULT_DEACTIVATION_DASHBOARD_USER = "admin";

    @Autowired
    private DashboardDao dashboardDao;

    @Autowired
    private UserService userService;

    @Autowired
    private DashboardShareDao dashboardShareDao;

    @Transactional
    public void executeDashboardAssignments(Deactivation deactivation) {
        DashboardService dashboardService = SpringContext.getBean(DashboardService.class);

        User targetUser = resolveTargetUser(deactivation.getExtraTransfers());
        User user = deactivation.getUser();

        List<UserDashboard> dashboardsOwnedByUser = dashboardDao.getDashboardsOwnedByUser(user.getUserName());
        // The list of the target's dashboard names grows as dashboards are moved, so later
        // dashboards also avoid names given earlier in the same run.
        List<String> dashboardsOwnedByTargetUser = dashboardDao
                .getDashboardsOwnedByUser(targetUser.getUserName())
                .stream()
                .map(UserDashboard::getName)
                .collect(Collectors.toList());

        log.debug("Found {} dashboards which own to user {}", dashboardsOwnedByUser.size(), user.getUserName());

        dashboardsOwnedByUser.forEach(dashboard -> {
            String dashboardName = dashboard.getName();
            log.debug(
                    "Changing owner of dashboard [id={}, name={}] to user {}",
                    dashboard.getId(), dashboardName, targetUser.getUserName()
            );

            dashboard.setOwner(targetUser);
            // Example: if the target owns Sales and Sales_1, a moved Sales tries Sales_1 and ends
            // as Sales_2; the counter restarts at 0 for each dashboard.
            int dashboardVersionNumber = 0;
            String newDashboardName = dashboardName;

            // Append a numeric suffix until the name does not clash with the target user's dashboards
            while (dashboardsOwnedByTargetUser.contains(newDashboardName)) {
                newDashboardName = dashboardName + "_" + (++dashboardVersionNumber);
            }

            dashboard.setName(newDashboardName);
            dashboardService.updateDashboard(dashboard, false);
            dashboardsOwnedByTargetUser.add(newDashboardName);

            log.debug(
                    "Changed owner of dashboard [id={}, name={}] to user {}",
                    dashboard.getId(), dashboardName, targetUser.getUserName()
            );
        });

        // Runs after the ownership loop, removing share records tied to the deactivated user.
        dashboardShareDao.removeDashboardSharesForUser(user);
    }

    /**
     * A key present with a null value is returned as null; the admin default is used only when the
     * key is absent.
     */
    private User resolveTargetUser(Map<String, User> extraTransfers) {
        if (extraTransfers.containsKey(DeactivateUserHook.DASHBOARD_DEACTIVATE_HOOK_KEY)) {
            return extraTransfers.get(DeactivateUserHook.DASHBOARD_DEACTIVATE_HOOK_KEY);
        } else {
            return userService.getUser(DEFAULT_DEACTIVATION_DASHBOARD_USER, new String[0]);
        }
    }

}
