/*
 * Implements dashboard sharing by editing the share set held on the UserDashboard entity. Each
 * method casts the given Dashboard to UserDashboard, so any other implementation fails with
 * ClassCastException. Visibility is decided for the user in the current UserContext: the owner, an
 * everyone share, a share to that user by name, or a share to one of that user's groups by name.
 * Changes are made only to the in-memory share set; none of these methods saves the dashboard
 * itself.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.dashboard.DashboardSharingService;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.internal.sharing.GroupShare;
import com.valdador.pwfl.dashboard.internal.sharing.UserShare;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class DashboardSharingServiceImpl implements DashboardSharingService {

    @Autowired
    private UserService userService;

    @Override
    public boolean isSharedTo(Dashboard d) {
        Assert.notNull(d, "Dashboard must not be null");

        UserDashboard dashboard = (UserDashboard) d;
        // Reloads the current user by name; that user's groups are read below for group shares.
        User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");

        User owner = dashboard.getOwner();
        // The owner always sees the dashboard, whatever its shares.
        if (user.getUserName().equals(owner.getUserName()))
            return true;

        // Users and groups are compared by name, not by object identity; with an empty share set
        // only the owner gets true.
        for (DashboardShare share : dashboard.getDashboardShares()) {
            if (share instanceof EveryoneShare) {
                return true;
            } else if (share instanceof UserShare) {
                if (((UserShare) share).getUser().getUserName().equals(user.getUserName()))
                    return true;

            } else if (share instanceof GroupShare) {
                for (UserGroup group : user.getGroups()) {
                    if (group.getName().equals(((GroupShare) share).getGroup().getName()))
                        return true;
                }
            }
        }

        return false;
    }

    @Override
    public void stopSharing(Dashboard dashboard) {
        Assert.notNull(dashboard, "Dashboard must not be null");

        UserDashboard dash = (UserDashboard) dashboard;
        // Clears the set in place, so afterwards isSharedTo returns true only for the owner.
        dash.getDashboardShares().clear();
    }

    @Override
    public void shareToUser(User user, Dashboard dashboard) {
        Assert.notNull(user, "User must not be null");

        shareTo(dashboard, user, null);
    }

    @Override
    public void shareToGroup(UserGroup group, Dashboard dashboard) {
        Assert.notNull(group, "Group must not be null");

        shareTo(dashboard, null, group);
    }

    @Override
    public void shareToEveryone(Dashboard dashboard) {
        shareTo(dashboard, null, null);
    }

    /**
     * A non-null user takes precedence if both are passed, and both null means everyone.
     */
    private void shareTo(Dashboard dash, User user, UserGroup group) {
        Assert.notNull(dash, "Dashboard must not be null");

        UserDashboard dashboard = (UserDashboard) dash;
        Set<DashboardShare> shares = dashboard.getDashboardShares();

        if (user != null) {
            // Added beside existing shares; whether a duplicate is dropped depends on the set's
            // equality rules for shares.
            shares.add(new UserShare(user, dashboard));
        } else if (group != null) {
            shares.add(new GroupShare(group, dashboard));
        } else {
            // An everyone share replaces all others because it already grants access to every
            // user; for example, a dashboard shared to two users ends with one EveryoneShare.
            shares.clear();
            shares.add(new EveryoneShare(dashboard));
        }
    }

}
