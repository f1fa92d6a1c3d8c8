package com.valdador.pwfl.configuration.dashboard;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboardShare;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.internal.sharing.GroupShare;
import com.valdador.pwfl.dashboard.internal.sharing.UserShare;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A class that converts the {@link DashboardShare} as a {@link ConfigurationDtoDashboardShare}
 */
class ConfigurationDtoDashboardShareConverter {

    /**
     * @param dashboardShares to convert
     * @return converted list of {@link DashboardShare} as a {@link ConfigurationDtoDashboardShare}
     */
    public List<ConfigurationDtoDashboardShare> convertToDto(Set<DashboardShare> dashboardShares) {
        return dashboardShares.stream()
                .map(this::convertToDto)
                .collect(Collectors.toList());
    }

    /**
     * @param dashboardShare to convert
     * @return converted {@link DashboardShare} as a {@link ConfigurationDtoDashboardShare}
     * @throws PluginsException if illegal dashboard share instance
     */
    public ConfigurationDtoDashboardShare convertToDto(DashboardShare dashboardShare) {
        ConfigurationDtoDashboardShare dto = new ConfigurationDtoDashboardShare();
        // Each share subtype becomes a type code; only user and group shares carry a resource
        // name, and an everyone share leaves the resource unset.
        if (dashboardShare instanceof EveryoneShare) {
            dto.setType("ALL");
        } else if (dashboardShare instanceof UserShare) {
            dto.setType("USER");
            dto.setResource(((UserShare) dashboardShare).getUser().getUserName());
        } else if (dashboardShare instanceof GroupShare) {
            dto.setType("GROUP");
            dto.setResource(((GroupShare) dashboardShare).getGroup().getName());
        } else {
            // Any other share subtype aborts the whole export instead of being skipped.
            throw new PluginsException("Unknown DashboardShare object type " + dashboardShare.getClass());
        }
        return dto;
    }
}
