/*
 * Converts dashboard share objects into DTOs that carry a type string and, for user and group
 * shares, the user name or group name as the resource. The set overload keeps the set's iteration
 * order. A share of any other class throws `PluginsException`, which aborts the whole list
 * conversion.
 */
package com.valdador.pwfl.configuration.converters.dashboard;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboardShare;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.internal.sharing.GroupShare;
import com.valdador.pwfl.dashboard.internal.sharing.UserShare;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ConfigurationDtoDashboardShareConverter {

    public List<ConfigurationDtoDashboardShare> convertToDto(Set<DashboardShare> shares) {
        return shares.stream()
                .map(this::convertToDto)
                .collect(Collectors.toList());
    }

    public ConfigurationDtoDashboardShare convertToDto(DashboardShare share) {
        ConfigurationDtoDashboardShare dto = new ConfigurationDtoDashboardShare();
        // An everyone-share has no resource, so the DTO's resource stays unset.
        if (share instanceof EveryoneShare) {
            dto.setType("ALL");
            return dto;
        }
        if (share instanceof UserShare) {
            dto.setType("USER");
            dto.setResource(((UserShare) share).getUser().getUserName());
            return dto;
        }
        if (share instanceof GroupShare) {
            dto.setType("GROUP");
            dto.setResource(((GroupShare) share).getGroup().getName());
            return dto;
        }
        // A null share also reaches this line, and `share.getClass()` then throws
        // `NullPointerException` instead.
        throw new PluginsException("Unknown DashboardShare object type " + share.getClass());
    }
}
