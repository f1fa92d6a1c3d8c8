/*
 * Recreates dashboards from configuration DTOs. For each selected dashboard it finds or
 * substitutes an owner and creates the dashboard. It then attaches the selected default
 * assignments, shares and gadgets, saves the dashboard and records it in the audit. Users, groups,
 * installed gadget keys and existing dashboards are loaded once at the start and passed to the
 * helpers, so every lookup by name happens in memory. Gadget property values pass through
 * decodePropertyValue, which turns exported values into this system's values using plugin or
 * system property mappings. It also has a fallback for values that name dashboards moved to the
 * admin user.
 */
package com.valdador.pwfl.configuration.imports.dashboard;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboard;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboardShare;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDefaultDashboard;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadget;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadgetProperty;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoGadgetLayout;
import com.valdador.pwfl.configuration.plugins.PluginConfigurationTransferSupportService;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMap;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;
import com.valdador.pwfl.dashboard.DashboardSharingService;
import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;
import com.valdador.pwfl.dashboard.internal.gadget.MigratedGadget;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.plugin.modules.configurationTransfer.SystemConfigurationPropertiesMapperSupport;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportDashboards {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportDashboards.class);
    /**
     * Names of gadget properties whose values may point at a dashboard. For these,
     * decodePropertyValue retries the mapping with the admin-owned name that importConfiguration
     * gives to dashboards without a local owner.
     */
    private static final List<String> PROPERTIES_THAT_COULD_BE_TRANSFERRED_TO_ADMIN = Arrays.asList("view", "set");

    @Autowired
    private DashboardService dashboardService;
    @Autowired
    private UserFinder userFinder;
    @Autowired
    private UserGroupFinder userGroupFinder;
    @Autowired
    private DashboardSharingService sharingService;
    @Autowired
    private DashboardDao dashboardDao;
    @Autowired
    private PluginConfigurationTransferSupportService pluginConfigurationTransferSupportService;
    @Autowired
    private GadgetDefinitionRegistry gadgetDefinitionRegistry;
    @Autowired
    private MigratedGadget migratedGadget;
    @Autowired
    private SystemConfigurationPropertiesMapperSupport systemConfigurationPropertiesMapperSupport;

    @Transactional
    public void importConfiguration(List<ConfigurationDtoDashboard> dashboards, ConfigurationTransferAudit importAudit) {

        // These lists are read once per import and are not refreshed. Dashboards created during
        // this call are not in dashboardsInBase, so two DTOs with the same name and owner are both
        // created.
        List<User> allUsersInBase = userFinder.getAll();
        List<UserGroup> allGroupsInBase = userGroupFinder.getAll();
        List<String> allInstalledGadgets = getAllInstalledGadgets();
        List<UserDashboard> dashboardsInBase = dashboardService.getAll();
        for (ConfigurationDtoDashboard dashboardDto : dashboards) {
            // Unselected dashboards are ignored entirely, including their defaults, shares and
            // gadgets.
            if (dashboardDto.getMetadata().isSelected()) {
                Optional<User> user = getUser(allUsersInBase, dashboardDto.getOwner());
                Dashboard newDashboard;
                if (user.isPresent()) {
                    // A dashboard counts as existing only when both its name and its owner's user
                    // name match; a same-named dashboard of another user does not block the
                    // import.
                    if (checkDashboardExistsInBase(dashboardDto.getName(), dashboardDto.getOwner(), dashboardsInBase)) {
                        log.warn("Dashboard + " + dashboardDto.getName() + " assigned to user " + dashboardDto.getOwner() +
                                " exist in base. Dashboard skipped");
                        continue;
                    }
                    newDashboard = dashboardService.createDashboard(user.get(), dashboardDto.getName(),
                            dashboardDto.getDescription(), dashboardDto.getAbbreviation(), dashboardDto.getColor());
                } else if (dashboardDto.getShares() != null && !dashboardDto.getShares().getList().isEmpty()) {
                    log.info("Owner of public dashboard '" + dashboardDto.getName() + "' - " + dashboardDto.getOwner() +
                            " not exist in base. Dashboard will be assigned to admin user");
                    Optional<User> admin = getUser(allUsersInBase, "admin");
                    if (!admin.isPresent()) {
                        throw new PluginsException("User admin not exist");
                    }
                    // The original owner is appended so that dashboards of different missing
                    // owners do not collide under admin. For example, "Sales" owned by "ops"
                    // becomes "Sales-ops".
                    String newDashboardName = dashboardDto.getName() + "-" + dashboardDto.getOwner();
                    if (checkDashboardExistsInBase(newDashboardName, admin.get().getUserName(), dashboardsInBase)) {
                        log.warn("Dashboard " + newDashboardName + " assigned to user " + admin.get().getUserName() +
                                " exist in base. Dashboard skipped");
                        continue;
                    }
                    newDashboard = dashboardService.createDashboard(admin.get(), newDashboardName,
                            dashboardDto.getDescription(), dashboardDto.getAbbreviation(), dashboardDto.getColor());
                } else {
                    // A missing owner combined with no shares is treated as an error. The
                    // exception ends the loop, so the remaining dashboards are not processed.
                    throw new PluginsException("Dashboard [ " + dashboardDto.getName() + " ] owner [" +
                            dashboardDto.getOwner() + " ] not exist");
                }

                // Each section is imported only when present and selected, and only its selected
                // entries are passed on. Gadgets come last, after sharing is set up.
                if (isForImport(dashboardDto.getDefaults())) {
                    importDefaults(newDashboard, dashboardDto.getDefaults().getOnlySelectedElements(),
                            allUsersInBase, allGroupsInBase);
                }
                if (isForImport(dashboardDto.getShares())) {
                    importShares(newDashboard, dashboardDto.getShares().getOnlySelectedElements(),
                            allUsersInBase, allGroupsInBase);
                }
                if (isForImport(dashboardDto.getGadgets())) {
                    importGadgets(newDashboard, dashboardDto.getGadgets().getOnlySelectedElements(), allInstalledGadgets);
                }

                // The dashboard is updated once, after all sections are applied, so the changes
                // made by the helpers are persisted together.
                dashboardService.updateDashboard(newDashboard);
                // The audit records the final name, which includes the owner suffix when the
                // dashboard went to admin.
                importAudit.addElement(ConfigurationTransferAudit.ElementType.DASHBOARDS, newDashboard.getName());
            }
        }
    }

    /**
     * The comparison is exact and case-sensitive on both the dashboard name and the owner's user
     * name.
     */
    private boolean checkDashboardExistsInBase(String dashboardName, String userName, List<UserDashboard> dashboardsInBase) {
        return dashboardsInBase.stream()
                .anyMatch(dashboard -> dashboard.getName().equals(dashboardName) &&
                        dashboard.getOwner().getUserName().equals(userName));
    }

    /**
     * An entry with a non-blank user is applied as a user default and its group is then ignored.
     * Entries with neither a user nor a group are skipped.
     */
    private void importDefaults(Dashboard dashboard, List<ConfigurationDtoDefaultDashboard> defaults, List<User> allUsers, List<UserGroup> allGroups) {
        if (!defaults.isEmpty()) {
            for (ConfigurationDtoDefaultDashboard defaultDashboard : defaults) {
                if (StringUtils.isNotBlank(defaultDashboard.getUser())) {
                    importDefaultsForUser(dashboard, allUsers, defaultDashboard);
                } else if (StringUtils.isNotBlank(defaultDashboard.getGroup())) {
                    importDefaultsForGroup(dashboard, allGroups, defaultDashboard);
                }
            }
        }
    }

    /**
     * If the group name is blank or not found, no default is set and nothing is logged.
     */
    private void importDefaultsForGroup(Dashboard dashboard, List<UserGroup> allGroups, ConfigurationDtoDefaultDashboard defaultDashboard) {
        Optional<UserGroup> group = getGroup(allGroups, defaultDashboard.getGroup());
        group.ifPresent(userGroup -> dashboardService.setGroupDefaultDashboard(userGroup, dashboard));
    }

    /**
     * Unknown or blank user names are skipped without any message.
     */
    private void importDefaultsForUser(Dashboard dashboard, List<User> allUsers, ConfigurationDtoDefaultDashboard defaultDashboard) {
        getUser(allUsers, defaultDashboard.getUser()).ifPresent(user -> dashboardService.setUserDefaultDashboard(user, dashboard));
    }

    /**
     * Share types are matched case-sensitively. An unknown type throws and stops the whole import,
     * while a null type throws NullPointerException from the string switch.
     */
    private void importShares(Dashboard dashboard, List<ConfigurationDtoDashboardShare> shares, List<User> allUsers, List<UserGroup> allGroups) {
        if (!shares.isEmpty()) {
            for (ConfigurationDtoDashboardShare share : shares) {
                switch (share.getType()) {
                    case "USER":
                        importSharesForUser(dashboard, allUsers, share);
                        break;
                    case "GROUP":
                        importSharesForGroup(dashboard, allGroups, share);
                        break;
                    case "ALL":
                        sharingService.shareToEveryone(dashboard);
                        break;
                    default:
                        throw new PluginsException("Unknown dashboard [ " + dashboard.getName() + " ] share  type " + share.getType());
                }
            }
        }
    }

    /**
     * A share to a group that does not exist locally is dropped without any message.
     */
    private void importSharesForGroup(Dashboard dashboard, List<UserGroup> allGroups, ConfigurationDtoDashboardShare share) {
        Optional<UserGroup> group = getGroup(allGroups, share.getResource());
        group.ifPresent(userGroup -> sharingService.shareToGroup(userGroup, dashboard));
    }

    /**
     * A share to a user who does not exist locally is dropped without any message.
     */
    private void importSharesForUser(Dashboard dashboard, List<User> allUsers, ConfigurationDtoDashboardShare share) {
        Optional<User> user = getUser(allUsers, share.getResource());
        user.ifPresent(value -> sharingService.shareToUser(value, dashboard));
    }

    /**
     * Gadgets whose key is not among the installed gadget definitions are skipped without logging.
     * The cast assumes the dashboard built in importConfiguration is a UserDashboard.
     */
    private void importGadgets(Dashboard dashboard, List<ConfigurationDtoDashboardGadget> gadgets, List<String> allInstalledGadgets) {
        if (!gadgets.isEmpty()) {
            UserDashboard userDashboard = (UserDashboard) dashboard;
            for (ConfigurationDtoDashboardGadget gadgetDto : gadgets) {
                if (gadgetDto.getMetadata().isSelected() && allInstalledGadgets.contains(gadgetDto.getKey())) {
                    Gadget addedGadget = dashboardService.addGadget(dashboard, gadgetDto.getKey());
                    importGadgetLayout(gadgetDto.getLayout(), addedGadget.getLayout());
                    importGadgetProperties(gadgetDto, addedGadget.getProperties());
                    userDashboard.getDashboardGadgets().add((DashboardGadget) addedGadget);
                }
            }
            // The dashboard is merged once, after every gadget is added to its gadget list and
            // configured.
            dashboardDao.merge(userDashboard);
        }
    }

    /**
     * Only collapsed state, size and position are copied, onto the layout the service created for
     * the new gadget.
     */
    private void importGadgetLayout(ConfigurationDtoGadgetLayout layoutDto, Layout layout) {
        layout.setCollapsed(layoutDto.isCollapsed());
        layout.setHeight(layoutDto.getHeight());
        layout.setWidth(layoutDto.getWidth());
        layout.setPositionY(layoutDto.getPositionY());
        layout.setPositionX(layoutDto.getPositionX());
    }

    /**
     * The mapping list is resolved once per gadget. The "type" property is found first so that
     * each property's mapping key can include the gadget type, whatever order the properties come
     * in.
     */
    private void importGadgetProperties(ConfigurationDtoDashboardGadget gadgetDto, Map<String, Property<?>> gadgetProperties) {
        List<PluginConfigurationPropertiesMapping> propertiesMapping = getMappings(gadgetDto);
        List<ConfigurationDtoDashboardGadgetProperty> properties = gadgetDto.getProperties().getOnlySelectedElements();
        Optional<ConfigurationDtoDashboardGadgetProperty> gadgetTypeProperty = properties.stream()
                .filter(prop -> prop.getName().equals("type"))
                .findFirst();
        for (ConfigurationDtoDashboardGadgetProperty propertyDto : properties) {
            String value = decodePropertyValue(gadgetDto.getKey(), propertyDto, propertiesMapping, gadgetTypeProperty);
            try {
                // Properties the gadget does not define and number format errors are logged and skipped.
                Property<?> property = gadgetProperties.get(propertyDto.getName());
                if (property == null) {
                    log.warn("Gadget " + gadgetDto.getKey() + " property name " + propertyDto.getName() + " skipped: " +
                            "property not defined");
                    continue;
                }
                // Values are set as raw strings, so a property that parses numbers can throw
                // NumberFormatException. That property is then skipped while the others continue.
                property.setRawValue(value);
            } catch (NumberFormatException ex) {
                log.warn("Gadget " + gadgetDto.getKey() + " property name " + propertyDto.getName() + " skipped: " +
                        "NumberFormatException " + ex.getMessage());
            }
        }
    }

    /**
     * Only keys are kept, so the check in importGadgets is a plain string lookup.
     */
    private List<String> getAllInstalledGadgets() {
        return gadgetDefinitionRegistry.getAll().stream()
                .map(GadgetDefinition::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Returns the local value for an exported property, or the exported value unchanged when no
     * mapping applies.
     */
    private String decodePropertyValue(String gadgetKey,
                                       ConfigurationDtoDashboardGadgetProperty propertyDto,
                                       List<PluginConfigurationPropertiesMapping> propertiesMapping,
                                       Optional<ConfigurationDtoDashboardGadgetProperty> gadgetTypeProperty) {
        String typeKey = gadgetTypeProperty.map(ConfigurationDtoDashboardGadgetProperty::getValue).orElse("");
        // The mapping key joins gadget key, optional type and property name with colons. For
        // example, gadget "chart", type "dashboard" and property "view" give
        // "chart:dashboard:view", and without a type they give "chart:view".
        String mappingPropertyName = gadgetKey + ":" + (typeKey.isEmpty() ? "" : typeKey + ":") + propertyDto.getName();

        for (PluginConfigurationPropertiesMapping propertyMapping : propertiesMapping) {
            // The first mapping whose name equals the key decides the result, because every path
            // inside this branch returns.
            if (propertyMapping.getPropertyName().equals(mappingPropertyName)) {
                String value = propertyDto.getValue();
                String otherParametersValues = "";
                // for the dashboard type only the first ';'-separated part is mapped, the rest is kept as is
                if ("dashboard".equals(typeKey)) {
                    // The split happens on every ';' not preceded by '&', so "&;" stays inside a
                    // part. For example, "A;B&;C;D" gives value "A" and otherParametersValues
                    // ";B&;C;D".
                    String[] dashboardValueParametersSplit = value.split("(?<!&);");
                    if (dashboardValueParametersSplit.length > 1) {
                        value = dashboardValueParametersSplit[0];
                        otherParametersValues = ";" + String.join(";", Arrays.copyOfRange(dashboardValueParametersSplit, 1, dashboardValueParametersSplit.length));
                    }
                }
                Optional<String> baseValue = propertyMapping.getBaseValue(value);
                if (baseValue.isPresent()) {
                    return baseValue.get() + otherParametersValues;
                } else {
                    // When there is no direct mapping, a view or set value built as name,
                    // separator and user is rebuilt as "name-user", separator, "admin". This
                    // matches the name and owner given to dashboards moved to admin in
                    // importConfiguration.
                    if (PROPERTIES_THAT_COULD_BE_TRANSFERRED_TO_ADMIN.contains(propertyDto.getName()) &&
                            value.contains(PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR)) {
                        String[] splitValue = value.split(PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR);
                        String name = splitValue[0];
                        String userName = splitValue[1];
                        String newValue = name + "-" + userName + PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR + "admin";
                        baseValue = propertyMapping.getBaseValue(newValue);
                        if (baseValue.isPresent()) {
                            return baseValue.get() + otherParametersValues;
                        }
                    }
                    // This returns the full original value, including any parts split off above,
                    // when neither lookup finds a mapping.
                    return propertyDto.getValue();
                }
            }
        }
        // Properties with no matching mapping keep their exported value.
        return propertyDto.getValue();
    }


    /**
     * A missing section or one whose metadata is not selected is skipped.
     */
    private boolean isForImport(ConfigurationDtoConfigObject object) {
        return object != null && object.getMetadata().isSelected();
    }

    /**
     * Returns empty for blank names; otherwise returns the first user with an exactly matching
     * user name.
     */
    private Optional<User> getUser(List<User> allUsers, String userName) {
        Optional<User> user = Optional.empty();
        if (StringUtils.isNotBlank(userName)) {
            user = allUsers.stream()
                    .filter(u -> u.getUserName().equals(userName))
                    .findFirst();
        }
        return user;
    }

    /**
     * Returns empty for blank names; otherwise returns the first group with an exactly matching
     * name.
     */
    private Optional<UserGroup> getGroup(List<UserGroup> allGroups, String groupName) {
        Optional<UserGroup> group = Optional.empty();
        if (StringUtils.isNotBlank(groupName)) {
            group = allGroups.stream()
                    .filter(g -> g.getName().equals(groupName))
                    .findFirst();
        }
        return group;
    }

    private List<PluginConfigurationPropertiesMapping> getMappings(ConfigurationDtoDashboardGadget gadgetDto) {
        // Plugin mappings are used only for gadgets that have a plugin key and are not listed as
        // migrated. Every other gadget is mapped by the system mapper using its gadget key.
        if (StringUtils.isNotBlank(gadgetDto.getPluginKey()) && !migratedGadget.contains(gadgetDto.getKey())) {
            return pluginConfigurationTransferSupportService.getMapping(gadgetDto.getPluginKey());
        } else {
            return systemConfigurationPropertiesMapperSupport.getMapping(gadgetDto.getKey());
        }
    }
}
