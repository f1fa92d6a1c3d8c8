package com.valdador.pwfl.configuration.dashboard;

import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDefaultDashboard;
import com.valdador.pwfl.dashboard.internal.DefaultDashboard;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A class that converts the {@link DefaultDashboard} as a {@link ConfigurationDtoDefaultDashboard}
 */
class ConfigurationDtoDefaultDashboardConverter {

    /**
     * @param defaultDashboards to convert
     * @return converted list of {@link DefaultDashboard} as a {@link ConfigurationDtoDefaultDashboard}
     */
    public List<ConfigurationDtoDefaultDashboard> convertToDto(List<DefaultDashboard> defaultDashboards) {
        return defaultDashboards.stream()
                .map(this::convertToDto)
                .collect(Collectors.toList());
    }

    /**
     * @param defaultDashboard to convert
     * @return converted {@link DefaultDashboard} as a {@link ConfigurationDtoDefaultDashboard}
     */
    public ConfigurationDtoDefaultDashboard convertToDto(DefaultDashboard defaultDashboard) {
        ConfigurationDtoDefaultDashboard dto = new ConfigurationDtoDefaultDashboard();
        // User and group are set independently, so a default entry may carry either, both or
        // neither.
        if (defaultDashboard.getUser() != null) {
            dto.setUser(defaultDashboard.getUser().getUserName());
        }
        if (defaultDashboard.getGroup() != null) {
            dto.setGroup(defaultDashboard.getGroup().getName());
        }
        return dto;
    }
}
