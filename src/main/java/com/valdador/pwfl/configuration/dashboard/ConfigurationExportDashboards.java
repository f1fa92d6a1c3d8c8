package com.valdador.pwfl.configuration.dashboard;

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
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class supporting the export of dashboards according to the config-transfer logic.
 */
@Slf4j
@Component
public class ConfigurationExportDashboards {

    @Autowired
    private DashboardDao dashboardDao;
    @Autowired
    private DefaultDashboardDao defaultDashboardDao;
    @Autowired
    private ConfigurationDtoDashboardGadgetConverter configurationDtoDashboardGadgetConverter;

    /**
     * Logic for exporting dashboards contained in the database to {@link ConfigurationDtoDashboard} objects.
     *
     * @return List of dashboards.
     */
    @Transactional
    public List<ConfigurationDtoDashboard> exportConfig() {
        // Collected here unsorted; the final order comes from the sort at the end.
        List<ConfigurationDtoDashboard> dashboards = new LinkedList<>();

        List<UserDashboard> dashboardsInBase = dashboardDao.getAll();
        // All default-dashboard records are loaded once and filtered per dashboard instead of
        // being queried for each dashboard.
        List<DefaultDashboard> defaultDashboardsInBase = defaultDashboardDao.getAll();

        for (UserDashboard dashboard : dashboardsInBase) {
            List<ConfigurationDtoDefaultDashboard> defaults = getDashboardDefaults(defaultDashboardsInBase, dashboard);
            List<ConfigurationDtoDashboardGadget> gadgets = getDashboardGadgets(dashboard);
            List<ConfigurationDtoDashboardShare> shares = getDashboardShares(dashboard);

            // The display value uses the owner object's string form, while the DTO's owner field
            // stores the user name.
            String displayValue = dashboard.getName() + " ( " + dashboard.getOwner() + " )";
            dashboards.add(new ConfigurationDtoDashboard(displayValue, dashboard.getName(), dashboard.getOwner().getUserName(), dashboard.getCreationDate(), dashboard.getDescription(), defaults, gadgets, shares, dashboard.getAbbreviation(), dashboard.getColor(), dashboard.isHideCopyButton()));
        }

        log.trace("[CONFIG TRANSFER] Dashboards {} loaded", dashboards.stream().map(ConfigurationDtoDashboard::getName).collect(Collectors.joining(", ")));
        // Sorted case-insensitively by display value, unlike the gadget list, which is sorted
        // case-sensitively.
        return dashboards.stream()
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue(), String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    /**
     * Gets a list of configuration objects associated with sharing a dashboard
     *
     * @param dashboard dashboard
     * @return configuration objects associated with sharing a dashboard
     */
    private List<ConfigurationDtoDashboardShare> getDashboardShares(UserDashboard dashboard) {
        return new ConfigurationDtoDashboardShareConverter().convertToDto(dashboard.getDashboardShares());
    }

    /**
     * Gets a list of configuration objects associated with a dashboard as default
     *
     * @param defaultDashboardsInBase dashboard defaults
     * @param dashboard dashboard
     * @return configuration objects associated with a dashboard as default
     */
    private List<ConfigurationDtoDefaultDashboard> getDashboardDefaults(List<DefaultDashboard> defaultDashboardsInBase, UserDashboard dashboard) {
        // Defaults with no dashboard are skipped before the id comparison, which would otherwise
        // fail on them.
        return defaultDashboardsInBase.stream()
                .filter(dd -> dd.getDashboard() != null)
                .filter(dd -> dd.getDashboard().getId().equals(dashboard.getId()))
                .map(dd -> new ConfigurationDtoDefaultDashboardConverter().convertToDto(dd))
                .collect(Collectors.toList());
    }

    /**
     * Gets a list of configuration objects associated with the gadgets of a dashboard
     *
     * @param dashboard dashboard with the gadgets
     * @return configuration objects associated with the gadgets of a dashboard
     */
    private List<ConfigurationDtoDashboardGadget> getDashboardGadgets(UserDashboard dashboard) {
        return dashboard.getDashboardGadgets().stream()
                .filter(AbstractGadget::isAvailable)
                .map(g -> configurationDtoDashboardGadgetConverter.convertToDto(g))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
