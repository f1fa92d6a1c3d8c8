/*
 * Contract for storing and reading the default dashboards of users and groups, covering user
 * dashboard entities and system dashboards referenced by string id.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.DefaultDashboard;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.support.EditableDao;

/**
 * Default dashboards of users and groups (user dashboards and system dashboard templates).
 */
public interface DefaultDashboardDao extends EditableDao<DefaultDashboard, Long> {

	UserDashboard getDefaultUserDashboardForUser(User user);

	/**
	 * Takes a user rather than a group, while getDefaultUserDashboardForGroup takes the group
	 * itself.
	 */
	UserDashboard getDefaultUserDashboardForUserGroup(User user);

	UserDashboard getDefaultUserDashboardForGroup(UserGroup group);

	/**
	 * System dashboards come back as their string id, not as entities, unlike the user dashboard
	 * getters.
	 */
	String getDefaultSystemDashboardIdForUser(User user);

	String getDefaultSystemDashboardIdForUserGroup(User user);

	String getDefaultSystemDashboardIdForGroup(UserGroup group);

	UserDashboard getOldestAvailableDashboard(User user);

	void setDefaultUserDashboardForUser(User user, UserDashboard dashboard);

	void setDefaultUserDashboardForGroup(UserGroup group, UserDashboard dashboard);

	void setDefaultSystemDashboardForUser(User user, SystemDashboard systemDashboard);

	void setDefaultSystemDashboardForGroup(UserGroup group, SystemDashboard systemDashboard);

	void deleteByUser(User user);
}
