/*
 * Exports every user dashboard as a configuration DTO carrying its default-dashboard assignments,
 * available gadgets and shares. Default dashboards are read once and matched to each user
 * dashboard by id, while gadgets and shares are taken from the dashboard itself. The whole export
 * runs in one transaction, and the result is sorted case-insensitively by display value.
 */
package com.valdador.pwfl.configuration.exports.dashboard;

import com.valdador.pwfl.configuration.converters.dashboard.ConfigurationDtoDashboardGadgetConverter;
import com.valdador.pwfl.configuration.converters.dashboard.ConfigurationDtoDashboardShareConverter;
import com.valdador.pwfl.configuration.converters.dashboard.ConfigurationDtoDefaultDashboardConverter;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboard;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboardShare;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDefaultDashboard;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadget;
import com.valdador.pwfl.dashboard.internal.AbstractGadget;
import com.valdador.pwfl.dashboard.internal.DefaultDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.dashboard.persistence.DefaultDashboardDao;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationExportDashboards {

    @Autowired
    private DashboardDao dashboardDao;

    @Autowired
    private DefaultDashboardDao defaultDashboardDao;

    @Autowired
    private ConfigurationDtoDashboardGadgetConverter configurationDtoDashboardGadgetConverter;


    @Transactional
    public List<ConfigurationDtoDashboard> exportConfig() {
        List<ConfigurationDtoDashboard> dashboards = new LinkedList<>();
        List<UserDashboard> dashboardsInBase = dashboardDao.getAll();
        List<DefaultDashboard> defaultDashboardsInBase = defaultDashboardDao.getAll();

        for (UserDashboard dashboard : dashboardsInBase) {

            // Defaults are matched against the list read once above rather than queried per
            // dashboard.
            List<ConfigurationDtoDefaultDashboard> defaults = getDashboardDefaults(defaultDashboardsInBase, dashboard);

            List<ConfigurationDtoDashboardGadget> gadgets = getDashboardGadgets(dashboard);

            List<ConfigurationDtoDashboardShare> shares = getDashboardShares(dashboard);

            // The display value concatenates the owner object itself, so its text depends on the
            // owner's toString, whereas the DTO's owner field uses getUserName.
            String displayValue = dashboard.getName() + " ( " + dashboard.getOwner() + " )";

            dashboards.add(new ConfigurationDtoDashboard(displayValue, dashboard.getName(), dashboard.getOwner().getUserName(),
                    dashboard.getCreationDate(), dashboard.getDescription(), defaults,
                    gadgets, shares, dashboard.getAbbreviation(), dashboard.getColor()));
        }
        // The order is case-insensitive, unlike the document class and link exports, so "alpha"
        // sorts before "Beta" regardless of case.
        return dashboards.stream()
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue(), String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    private List<ConfigurationDtoDashboardShare> getDashboardShares(UserDashboard dashboard) {
        // A fresh share converter is created on each call instead of being injected like the
        // gadget converter.
        return new ConfigurationDtoDashboardShareConverter().convertToDto(dashboard.getDashboardShares());
    }

    private List<ConfigurationDtoDefaultDashboard> getDashboardDefaults(List<DefaultDashboard> defaultDashboardsInBase,
            UserDashboard dashboard) {
        // Defaults with no dashboard are dropped before the id comparison, which would otherwise
        // throw NullPointerException; one dashboard may collect several defaults.
        return defaultDashboardsInBase.stream()
                .filter(dd -> dd.getDashboard() != null)
                .filter(dd -> dd.getDashboard().getId().equals(dashboard.getId()))
                .map(dd -> new ConfigurationDtoDefaultDashboardConverter().convertToDto(dd))
                .collect(Collectors.toList());
    }

    private List<ConfigurationDtoDashboardGadget> getDashboardGadgets(UserDashboard dashboard) {
        // Gadgets whose isAvailable returns false are left out of the export.
        return dashboard.getDashboardGadgets().stream()
                .filter(AbstractGadget::isAvailable)
                .map(g -> configurationDtoDashboardGadgetConverter.convertToDto(g))
                .collect(Collectors.toList());
    }
}
