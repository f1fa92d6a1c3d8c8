package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

/**
 * Data access for user dashboards.
 */
public interface DashboardDao extends EditableDao<UserDashboard, Long> {

	/**
	 * The dashboard of this owner with this name; empty when none.
	 */
	Optional<UserDashboard> findDashboardByUserAndName(User user, String name);

	/**
	 * The earliest created dashboard the user owns or that is shared to the user; empty when none.
	 */
	Optional<UserDashboard> findFirstAvailableDashboard(User user);

	List<UserDashboard> getDashboardsOwnedByUser(String userName);

	/**
	 * Whether the user owns the dashboard or it is shared to everyone, to the user or to a group of
	 * the user.
	 */
	boolean isDashboardAccessibleForUser(UserDashboard dashboard, User user);

	/**
	 * Every dashboard the user owns or that is shared to the user, oldest first.
	 */
	List<UserDashboard> findAvailableTo(User user);

}
