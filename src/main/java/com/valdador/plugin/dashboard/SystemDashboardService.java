/*
 * Contract for system dashboards, selected for a user or a user group by string key, and for
 * per-user values of their gadget properties. Lookups come in two styles: the find methods return
 * an Optional, while getSystemDashboardForUser returns a Dashboard and declares
 * DashboardNotFoundException instead.
 */
package com.valdador.plugin.dashboard;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadget;

import java.util.List;
import java.util.Optional;

public interface SystemDashboardService {

	public List<SystemDashboard> getSystemDashboardsForUser(User user);

	public List<SystemDashboard> getSystemDashboardsForGroup(UserGroup userGroup);

	public Dashboard getSystemDashboardForUser(String key, User user) throws DashboardNotFoundException;

	public Optional<SystemDashboard> findSystemDashboardForUser(String key, User user);

	public Optional<SystemDashboard> findDefaultSystemDashboardForUser(User user);

	/**
	 * Takes a User rather than a UserGroup, unlike findDefaultSystemDashboardForGroup.
	 */
	public Optional<SystemDashboard> findDefaultSystemDashboardForUserGroup(User user);

	public Optional<SystemDashboard> findDefaultSystemDashboardForGroup(UserGroup userGroup);

	public Optional<SystemDashboardGadget> findGadgetForUser(User user, String gadgetKey);

	public void updateSystemGadgetProperties(User user, SystemDashboardGadget systemDashboardGadget);

	/**
	 * Removes one user's stored gadget property values, which updateSystemGadgetProperties writes.
	 */
	public void deleteSystemDashboardGadgetPropsForUser(User user);

}
