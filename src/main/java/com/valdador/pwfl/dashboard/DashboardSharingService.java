/*
 * Declares how dashboard sharing is queried and changed: a visibility check, removing all shares,
 * and granting access to one user, one group or everyone.
 */
package com.valdador.pwfl.dashboard;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

public interface DashboardSharingService {

    public boolean isSharedTo(Dashboard dashboard);

    public void stopSharing(Dashboard dashboard);

    public void shareToUser(User user, Dashboard dashboard);

    public void shareToGroup(UserGroup group, Dashboard dashboard);

    public void shareToEveryone(Dashboard dashboard);
}
