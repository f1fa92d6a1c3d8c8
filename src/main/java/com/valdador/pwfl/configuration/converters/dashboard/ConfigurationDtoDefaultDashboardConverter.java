/*
 * Converts default-dashboard assignments into DTOs holding the assigned user's name and the group
 * name, each set only when present. The list overload keeps the input order.
 */
package com.valdador.pwfl.configuration.converters.dashboard;

import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDefaultDashboard;
import com.valdador.pwfl.dashboard.internal.DefaultDashboard;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoDefaultDashboardConverter {

    public List<ConfigurationDtoDefaultDashboard> convertToDto(List<DefaultDashboard> defaultDashboards) {
        return defaultDashboards.stream()
                .map(this::convertToDto)
                .collect(Collectors.toList());
    }

    public ConfigurationDtoDefaultDashboard convertToDto(DefaultDashboard defaultDashboard) {
        ConfigurationDtoDefaultDashboard dto = new ConfigurationDtoDefaultDashboard();
        // User and group are checked independently, so the DTO can carry both, one of them, or
        // neither, with the missing fields left unset.
        if (defaultDashboard.getUser() != null) {
            dto.setUser(defaultDashboard.getUser().getUserName());
        }
        if (defaultDashboard.getGroup() != null) {
            dto.setGroup(defaultDashboard.getGroup().getName());
        }
        return dto;
    }

}
