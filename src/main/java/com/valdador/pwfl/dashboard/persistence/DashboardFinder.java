package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.support.BaseFinder;

/**
 * Read access to user dashboards.
 */
public interface DashboardFinder extends BaseFinder<UserDashboard, Long> {

	/**
	 * The dashboards the user owns or that are shared to the user, oldest first, all in one page.
	 */
	CountedResult<UserDashboard> findAvailableTo(User user);

}
