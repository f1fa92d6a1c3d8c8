/*
 * Maps user search views, reports, user dashboards, document classes and links to
 * PluginConfigurationPropertiesMap entries, each made of the object's id as a string and a display
 * value. The display value is the name, followed by the map's separator and the owner's user name
 * when that user name is not blank.
 */
package com.valdador.pwfl.dashboard.internal.support;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMap;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.report.ReportsTableWrapper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class ParameterGadgetMapper {

    public PluginConfigurationPropertiesMap getMappedUserSearchView(UserSearchViewTable view) {
        return new PluginConfigurationPropertiesMap(view.getId().toString(), getMappedValue(view.getViewName(), view.getUserName()));
    }

    public PluginConfigurationPropertiesMap getMappedReport(ReportsTableWrapper report) {
        return new PluginConfigurationPropertiesMap(report.getId().toString(), getMappedValue(report.getName(), report.getUserName()));
    }

    public PluginConfigurationPropertiesMap getMappedDashboards(UserDashboard dashboard) {
        return new PluginConfigurationPropertiesMap(dashboard.getId().toString(), getMappedValue(dashboard.getName(),
                dashboard.getOwner().getUserName()));
    }

    public PluginConfigurationPropertiesMap getMappedDocClasses(DocumentClass documentClass) {
        // Document classes and links pass no user name, so their display value is always just the
        // name.
        return new PluginConfigurationPropertiesMap(documentClass.getId().toString(), getMappedValue(documentClass.getName(), null));
    }

    public PluginConfigurationPropertiesMap getMappedLinks(Link link) {
        return new PluginConfigurationPropertiesMap(link.getId().toString(), getMappedValue(link.getName(), null));
    }

    private String getMappedValue(String value, String username) {
        // For example, report "Sales" owned by "admin" gives "Sales" followed by the separator and
        // "admin", while a blank or null user name gives "Sales" alone.
        if (StringUtils.isNotBlank(username)) {
            return value + PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR + username;
        }
        return value;
    }
}
