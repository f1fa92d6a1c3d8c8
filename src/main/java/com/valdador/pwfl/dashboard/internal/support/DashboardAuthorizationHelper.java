/*
 * Decides whether a user may read or write a dashboard, and turns a refusal into
 * UnauthorizedException. The require methods take the current user name from UserContext, reload
 * that user through UserService, and then defer to canRead or canWrite. canRead and canWrite take
 * the user directly, so callers that already hold a User can test rights without throwing.
 */
package com.valdador.pwfl.dashboard.internal.support;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.dashboard.DashboardSharingService;
import com.valdador.pwfl.dashboard.exception.UnauthorizedException;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.util.UserDashboardUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DashboardAuthorizationHelper {

    @Autowired
    private UserService userService;
    @Autowired
    private DashboardSharingService sharingService;

    public boolean canRead(Dashboard dashboard, User user) {
        Assert.notNull(dashboard, "Dashboard must not be null");

        // System dashboards are readable by everyone; any other dashboard is cast to UserDashboard
        // in the checks below.
        if (dashboard instanceof SystemDashboard) {
            return true;
        }

        // The checks run in the order owner, admin, sharing, and the first one that grants access
        // ends the method.
        if (UserDashboardUtils.isOwner(user, (UserDashboard) dashboard)) {
            return true;
        }

        if (Authorization.checkIsUserAdmin(user.getUserName())) {
            return true;
        }

        return sharingService.isSharedTo(dashboard);
    }

    public void requireReadPermission(Dashboard dashboard) {
        User user = userService.getUser(UserContext.current().getUser().getUserName());
        if (!canRead(dashboard, user)) {
            throw new UnauthorizedException(user, "dashboard.read");
        }
    }

    public boolean canWrite(Dashboard dashboard, User user) {
        Assert.notNull(dashboard, "Dashboard must not be null");

        // System dashboards are never writable, even for admins, because this test comes before
        // the admin check.
        if (dashboard instanceof SystemDashboard) {
            return false;
        }

        if (UserDashboardUtils.isOwner(user, (UserDashboard) dashboard)) {
            return true;
        }

        return Authorization.checkIsUserAdmin(user.getUserName());
    }

    public void requireWritePermission(Dashboard dashboard) {
        User user = userService.getUser(UserContext.current().getUser().getUserName());
        if (!canWrite(dashboard, user)) {
            throw new UnauthorizedException(user, "dashboard.write");
        }
    }

    public void requireAdminRights(User user) {
        if (!Authorization.checkIsUserAdmin(user.getUserName())) {
            // The refusal names the system admin right built by RightTreeBuilder, not a dashboard
            // right string.
            throw new UnauthorizedException(user, RightTreeBuilder.builder().system().admin().build());
        }
    }
}
