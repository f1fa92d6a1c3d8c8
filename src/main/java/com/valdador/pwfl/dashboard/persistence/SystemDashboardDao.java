/*
 * Read access to system dashboard templates: list all of them, or look one up by id with an empty
 * Optional when absent.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.dashboard.internal.SystemDashboard;

import java.util.List;
import java.util.Optional;

public interface SystemDashboardDao {
	
	List<SystemDashboard> getSystemDashboardTemplates();
	
	Optional<SystemDashboard> findSystemDashboardTemplate(String id);

}
