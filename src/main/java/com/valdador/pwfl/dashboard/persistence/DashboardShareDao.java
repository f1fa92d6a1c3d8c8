package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.support.EditableDao;

/**
 * Data access for dashboard shares.
 */
public interface DashboardShareDao extends EditableDao<DashboardShare, Long> {

	/**
	 * Removes every share made to the user, taking each out of its dashboard first.
	 */
	void removeDashboardSharesForUser(User user);

}
