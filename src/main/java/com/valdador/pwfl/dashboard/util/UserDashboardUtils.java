/*
 * Decides dashboard ownership by comparing user names, so two distinct User objects with the same
 * name both count as the owner.
 */
package com.valdador.pwfl.dashboard.util;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.UserDashboard;

public abstract class UserDashboardUtils {

    public static boolean isOwner(User user, UserDashboard dashboard) {
        User owner = dashboard.getOwner();        
        return user.getUserName().equals(owner.getUserName());
    }

}
