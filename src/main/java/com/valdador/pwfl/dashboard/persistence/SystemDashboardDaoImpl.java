/*
 * Serves system dashboard templates from DashboardDefinitionProvider, but only while the
 * NEW_DASHBOARD experimental feature is enabled; otherwise the list is empty and every lookup is
 * empty. The definitions are fetched on the first call made with the feature on, kept in a field,
 * and reused afterwards. An id lookup scans that same list and returns the first match.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.dashboard.internal.DashboardDefinitionProvider;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SystemDashboardDaoImpl implements SystemDashboardDao {
	
	@Autowired
	private DashboardDefinitionProvider dashboardDefinitionProvider;
	
	@Autowired
	private Experimental experimental;

	private List<SystemDashboard> systemDashboardTemplates;

	@Override
	public List<SystemDashboard> getSystemDashboardTemplates() {
		// The feature check runs before the cache check, so disabling the feature hides templates
		// even after they have been cached.
		if (!experimental.hasFeature(ExperimentalFeature.NEW_DASHBOARD)) {
			return Collections.emptyList();
		}
		// A null field means the definitions have not been fetched yet; once filled, the field is
		// never refreshed.
		if (systemDashboardTemplates == null) {
			systemDashboardTemplates = dashboardDefinitionProvider.getSystemDashboardDefinitions();
		}
		return systemDashboardTemplates;
	}

	@Override
	public Optional<SystemDashboard> findSystemDashboardTemplate(String id) {
		// An id lookup calls equals on each template's id and returns the first match.
		return getSystemDashboardTemplates().stream()
				.filter(systemDashboard -> systemDashboard.getId().equals(id))
				.findFirst();
	}

}
