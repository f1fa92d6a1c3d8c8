/*
 * Imports dashboards from a transfer configuration into this system as one transaction. For each
 * dashboard it finds the owner, creates a new dashboard or, in override mode, reuses and updates
 * an existing one, then applies the selected default assignments, shares and gadgets, saves it and
 * records it in the audit. Users, groups, existing dashboards and installed gadget keys are loaded
 * once at the start and shared by every helper lookup. Gadget property values go through plugin or
 * system property mappings, so references to objects in the source system become values that fit
 * this one.
 */
package com.valdador.pwfl.configuration.dashboard;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardProperties;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.web.support.UpdateForm;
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
import com.valdador.pwfl.web.ui.DivanteColor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose collaborators are all field-injected, so it only works when obtained from the
 * container.
 */
@Component
@Slf4j
public class ConfigurationImportDashboards {

    /**
     * Property names whose value may point at a dashboard that the import moved to admin, so they
     * get a second mapping attempt under the renamed key.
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

    /**
     * A PluginsException thrown here or in a helper is unchecked, since no throws clause is
     * declared, so by Spring's default it rolls back every dashboard already imported in this
     * call, not just the failing one.
     */
    @Transactional
    public void importConfiguration(List<ConfigurationDtoDashboard> dashboards, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        // These snapshots are read once before the loop, and every user, group, gadget and
        // dashboard lookup below scans them instead of querying again.
        List<User> allUsersInBase = userFinder.getAll();
        List<UserGroup> allGroupsInBase = userGroupFinder.getAll();
        List<String> allInstalledGadgets = getAllInstalledGadgets();
        List<UserDashboard> dashboardsInBase = dashboardService.getAll();

        for (ConfigurationDtoDashboard dashboardDto : dashboards) {
            UserDashboard importedDashboard;

            // A blank owner name gives an empty result, so such a dashboard takes the same path as
            // one with an unknown owner.
            Optional<User> user = getUser(allUsersInBase, dashboardDto.getOwner());

            if (user.isPresent()) {
                Optional<UserDashboard> existingDashboard = findDashboardInBase(dashboardDto.getName(), dashboardDto.getOwner(), dashboardsInBase);
                // A match needs the same name and the same owner user name, so the same name under
                // another owner still creates a new dashboard.
                if (!existingDashboard.isPresent()) {
                    DashboardProperties dashboardProperties = DashboardProperties.builder()
                            .name(dashboardDto.getName())
                            .description(dashboardDto.getDescription())
                            .abbreviation(dashboardDto.getAbbreviation())
                            .color(dashboardDto.getColor()).hideCopyButton(dashboardDto.isHideCopyButton())
                            .build();
                    importedDashboard = (UserDashboard) dashboardService.createDashboard(user.get(), dashboardProperties);
                } else {
                    if (isOverrideMode) {
                        importedDashboard = existingDashboard.get();
                        updateDashboard(importedDashboard.getId(), dashboardDto);
                    } else {
                        // Without override mode an existing dashboard is left untouched: the
                        // continue skips its defaults, shares, gadgets and audit entry.
                        log.warn("Dashboard + " + dashboardDto.getName() + " assigned to user " + dashboardDto.getOwner() + " exist in base. Dashboard skipped");
                        continue;
                    }
                }
            } else {
                // An unknown owner is tolerated only when the dashboard has shares, checked on the
                // full share list rather than the selected ones, so other users can still reach
                // it; it is moved to admin.
                if (dashboardDto.getShares() != null && !dashboardDto.getShares().getList().isEmpty()) {
                    log.info("Owner of public dashboard \'" + dashboardDto.getName() + "\' - " + dashboardDto.getOwner() + " not exist in base. Dashboard will be assigned to admin user");

                    Optional<User> admin = getUser(allUsersInBase, "admin");
                    if (!admin.isPresent()) {
                        // The reassignment needs an account named exactly "admin"; without one the
                        // whole import fails.
                        throw new PluginsException("User admin not exist");
                    }

                    // Renaming avoids clashes with admin's own dashboards; for example "Sales"
                    // owned by a missing "owner1" becomes "Sales-owner1" owned by admin.
                    String newDashboardName = dashboardDto.getName() + "-" + dashboardDto.getOwner();

                    Optional<UserDashboard> existingDashboard = findDashboardInBase(newDashboardName, admin.get().getUserName(), dashboardsInBase);
                    if (!existingDashboard.isPresent()) {
                        DashboardProperties dashboardProperties = DashboardProperties.builder()
                                .name(newDashboardName)
                                .description(dashboardDto.getDescription())
                                .abbreviation(dashboardDto.getAbbreviation())
                                .color(dashboardDto.getColor()).hideCopyButton(dashboardDto.isHideCopyButton())
                                .build();

                        importedDashboard = (UserDashboard) dashboardService.createDashboard(admin.get(), dashboardProperties);
                    } else {
                        if (isOverrideMode) {
                            importedDashboard = existingDashboard.get();
                            ConfigurationDtoDashboard dashboardToUpdate = new ConfigurationDtoDashboard();
                            dashboardToUpdate.setName(newDashboardName);
                            dashboardToUpdate.setDescription(dashboardDto.getDescription());
                            dashboardToUpdate.setAbbreviation(dashboardDto.getAbbreviation());
                            dashboardToUpdate.setColor(dashboardDto.getColor());
                            updateDashboard(importedDashboard.getId(), dashboardToUpdate);
                        } else {
                            log.warn("Dashboard " + newDashboardName + " assigned to user " + admin.get().getUserName() + " exist in base. Dashboard skipped");
                            continue;
                        }
                    }
                } else {
                    throw new PluginsException("Dashboard [ " + dashboardDto.getName() + " ] owner [" + dashboardDto.getOwner() + " ] not exist");
                }
            }

            // A section that is null or not selected in the transfer metadata is skipped entirely,
            // so existing defaults, shares or gadgets stay as they are.
            if (isForImport(dashboardDto.getDefaults())) {
                importDefaults(importedDashboard, dashboardDto.getDefaults().getOnlySelectedElements(), allUsersInBase, allGroupsInBase);
            }

            if (isForImport(dashboardDto.getShares())) {
                if (isOverrideMode) {
                    // In override mode existing sharing is cleared first, so the imported shares
                    // replace the old ones instead of adding to them.
                    sharingService.stopSharing(importedDashboard);
                }

                importShares(importedDashboard, dashboardDto.getShares().getOnlySelectedElements(), allUsersInBase, allGroupsInBase);
            }

            if (isForImport(dashboardDto.getGadgets())) {
                if (isOverrideMode) {
                    // Removing all gadgets first keeps repeated override imports from piling up
                    // duplicate gadgets.
                    dashboardService.removeAllGadgets(importedDashboard.getId());
                }
                importGadgets(importedDashboard, dashboardDto.getGadgets().getOnlySelectedElements(), allInstalledGadgets);
            }
            // Saved after defaults, shares and gadgets have been applied, so those changes are
            // persisted with the dashboard.
            dashboardService.updateDashboard(importedDashboard);

            log.trace("[CONFIG TRANSFER] Dashboard {} added", importedDashboard.getName());
            // The audit records the final name, which is the "name-owner" form when the dashboard
            // was moved to admin.
            importAudit.addElement(ConfigurationTransferAudit.ElementType.DASHBOARDS, importedDashboard.getName());
        }
    }

    /**
     * Copies only name, description, abbreviation and colour onto the existing dashboard through
     * the service's metadata update; gadgets and shares are handled separately by the caller.
     */
    private void updateDashboard(Long id, ConfigurationDtoDashboard dashboardDto) {
        UpdateForm updateForm = new UpdateForm();
        updateForm.setName(dashboardDto.getName());
        updateForm.setDescription(dashboardDto.getDescription());
        updateForm.setAbbreviation(dashboardDto.getAbbreviation());
        updateForm.setColor(DivanteColor.fromCode(dashboardDto.getColor()));

        dashboardService.updateDashboardMetadata(id, updateForm);
    }

    /**
     * Compares exactly, case-sensitive, against the snapshot taken at the start and returns the
     * first match.
     */
    private Optional<UserDashboard> findDashboardInBase(String dashboardName, String userName, List<UserDashboard> dashboardsInBase) {
        return dashboardsInBase.stream().filter(dashboard -> dashboard.getName().equals(dashboardName) && dashboard.getOwner().getUserName().equals(userName)).findFirst();
    }

    /**
     * An entry with a user name is applied to that user only and its group is ignored; an entry
     * with neither is skipped without a message.
     */
    private void importDefaults(Dashboard dashboard, List<ConfigurationDtoDefaultDashboard> defaults, List<User> allUsers, List<UserGroup> allGroups) {
        if (!defaults.isEmpty()) {
            for (ConfigurationDtoDefaultDashboard defaultDashboard : defaults) {
                if (StringUtils.isNotBlank(defaultDashboard.getUser())) {
                    importDefaultsForUser(dashboard, allUsers, defaultDashboard);
                    continue;
                }
                if (StringUtils.isNotBlank(defaultDashboard.getGroup())) {
                    importDefaultsForGroup(dashboard, allGroups, defaultDashboard);
                }
            }
        }
    }

    private void importDefaultsForGroup(Dashboard dashboard, List<UserGroup> allGroups, ConfigurationDtoDefaultDashboard defaultDashboard) {
        Optional<UserGroup> group = getGroup(allGroups, defaultDashboard.getGroup());
        // An unknown group name is skipped without a warning.
        group.ifPresent(userGroup -> dashboardService.setGroupDefaultDashboard(userGroup, dashboard));
    }

    private void importDefaultsForUser(Dashboard dashboard, List<User> allUsers, ConfigurationDtoDefaultDashboard defaultDashboard) {
        // An unknown user name is skipped without a warning.
        getUser(allUsers, defaultDashboard.getUser()).ifPresent(user -> dashboardService.setUserDefaultDashboard(user, dashboard));
    }

    /**
     * Share types must be exactly "USER", "GROUP" or "ALL"; any other value aborts the import with
     * an exception.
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

    private void importSharesForGroup(Dashboard dashboard, List<UserGroup> allGroups, ConfigurationDtoDashboardShare share) {
        // For group shares the resource holds the group name; an unknown group is skipped without
        // a warning.
        Optional<UserGroup> group = getGroup(allGroups, share.getResource());
        group.ifPresent(userGroup -> sharingService.shareToGroup(userGroup, dashboard));
    }

    private void importSharesForUser(Dashboard dashboard, List<User> allUsers, ConfigurationDtoDashboardShare share) {
        // For user shares the resource holds the user name; an unknown user is skipped without a
        // warning.
        Optional<User> user = getUser(allUsers, share.getResource());
        user.ifPresent(value -> sharingService.shareToUser(value, dashboard));
    }

    /**
     * Gadgets whose key is not among the installed gadget definitions are skipped without a
     * message, and nothing is merged when the list is empty.
     */
    private void importGadgets(Dashboard dashboard, List<ConfigurationDtoDashboardGadget> gadgets, List<String> allInstalledGadgets) {
        if (!gadgets.isEmpty()) {
            UserDashboard userDashboard = (UserDashboard) dashboard;

            for (ConfigurationDtoDashboardGadget gadgetDto : gadgets) {
                if (allInstalledGadgets.contains(gadgetDto.getKey())) {

                    // The service creates the gadget with its default layout and properties, which
                    // the next two calls then overwrite from the transfer data.
                    Gadget addedGadget = dashboardService.addGadget(dashboard, gadgetDto.getKey());

                    importGadgetLayout(gadgetDto.getLayout(), addedGadget.getLayout());

                    importGadgetProperties(gadgetDto, addedGadget.getProperties());


                    // The cast assumes the service returns DashboardGadget instances; the gadget
                    // joins the dashboard's collection so the single merge after the loop persists
                    // all of them.
                    userDashboard.getDashboardGadgets().add((DashboardGadget) addedGadget);
                }
            }

            dashboardDao.merge(userDashboard);
        }
    }


    /**
     * Copies the collapsed flag, size and X/Y position unchanged; no ranges are checked here.
     */
    private void importGadgetLayout(ConfigurationDtoGadgetLayout layoutDto, Layout layout) {
        layout.setCollapsed(layoutDto.isCollapsed());
        layout.setHeight(layoutDto.getHeight());
        layout.setWidth(layoutDto.getWidth());
        layout.setPositionY(layoutDto.getPositionY());
        layout.setPositionX(layoutDto.getPositionX());
    }

    /**
     * Only selected properties are applied, and each is written as a raw string that the gadget
     * property parses itself.
     */
    private void importGadgetProperties(ConfigurationDtoDashboardGadget gadgetDto, Map<String, Property<?>> gadgetProperties) {
        List<PluginConfigurationPropertiesMapping> propertiesMapping = getMappings(gadgetDto);

        List<ConfigurationDtoDashboardGadgetProperty> properties = gadgetDto.getProperties().getOnlySelectedElements();

        // The "type" property is looked up before the loop because its value becomes part of the
        // mapping key for every other property of this gadget.
        Optional<ConfigurationDtoDashboardGadgetProperty> gadgetTypeProperty = properties.stream().filter(prop -> prop.getName().equals("type")).findFirst();

        for (ConfigurationDtoDashboardGadgetProperty propertyDto : properties) {
            String value = decodePropertyValue(gadgetDto.getKey(), propertyDto, propertiesMapping, gadgetTypeProperty);
            try {
                if (gadgetProperties.containsKey(propertyDto.getName())) {
                    gadgetProperties.get(propertyDto.getName()).setRawValue(value);
                } else {
                    // A property in the transfer data that the installed gadget lacks is logged
                    // and skipped rather than failing the import.
                    log.warn("Gadget {} property name {} skipped: can\'t find it in gadget properties", gadgetDto.getKey(), propertyDto.getName());
                }
            } catch (NumberFormatException ex) {
                // A value the target property cannot parse as a number is logged and skipped,
                // leaving that property at its current value.
                log.warn("Gadget " + gadgetDto.getKey() + " property name " + propertyDto.getName() + " skipped: NumberFormatException " + ex.getMessage());
            }
        }
    }

    private List<String> getAllInstalledGadgets() {
        return gadgetDefinitionRegistry.getAll().stream().map(GadgetDefinition::getKey).collect(Collectors.toList());
    }

    /**
     * Maps a property value through the first mapping entry whose property name matches, falling
     * back to the unchanged value whenever no mapping applies.
     */
    private String decodePropertyValue(String gadgetKey, ConfigurationDtoDashboardGadgetProperty propertyDto, List<PluginConfigurationPropertiesMapping> propertiesMapping, Optional<ConfigurationDtoDashboardGadgetProperty> gadgetTypeProperty) {
        // With no "type" property the key is empty and the type part is left out of the mapping
        // name.
        String typeKey = gadgetTypeProperty.map(ConfigurationDtoDashboardGadgetProperty::getValue).orElse("");
        // For example, key "g", type "dashboard" and property "view" give "g:dashboard:view"; with
        // no type the same property gives "g:view".
        String mappingPropertyName = gadgetKey + ":" + (typeKey.isEmpty() ? "" : typeKey + ":") + propertyDto.getName();

        for (PluginConfigurationPropertiesMapping propertyMapping : propertiesMapping) {
            if (propertyMapping.getPropertyName().equals(mappingPropertyName)) {
                String value = propertyDto.getValue();
                String otherParametersValues = "";
                if ("dashboard".equals(typeKey)) {
                    // split on semicolons not preceded by '&'; only the first part is mapped
                    String[] dashboardValueParametersSplit = value.split("(?<!&);");
                    if (dashboardValueParametersSplit.length > 1) {
                        value = dashboardValueParametersSplit[0];
                        // For example "A;B;C" maps only "A" and keeps ";B;C" to append after the
                        // mapped value, while "A&;B" stays whole because its semicolon follows
                        // '&'.
                        otherParametersValues = ";" + String.join(";", Arrays.copyOfRange(dashboardValueParametersSplit, 1, dashboardValueParametersSplit.length));
                    }
                }

                Optional<String> baseValue = propertyMapping.getBaseValue(value);
                if (baseValue.isPresent()) {
                    return baseValue.get() + otherParametersValues;
                } else {
                    // the referenced dashboard may have been reassigned to admin under the name "<name>-<owner>"
                    if (PROPERTIES_THAT_COULD_BE_TRANSFERRED_TO_ADMIN.contains(propertyDto.getName()) && value.contains(PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR)) {
                        String[] splitValue = value.split(PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR);
                        String name = splitValue[0];
                        String userName = splitValue[1];
                        // Builds the key the dashboard would have after being moved to admin, for
                        // example "Sales" and "owner1" become "Sales-owner1" followed by the
                        // separator and "admin".
                        String newValue = name + "-" + userName + PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR + "admin";

                        baseValue = propertyMapping.getBaseValue(newValue);
                        if (baseValue.isPresent()) {
                            return baseValue.get() + otherParametersValues;
                        }
                    }
                }

                // A matching entry without a base value returns the full original value, including
                // any parameters split off above.
                return propertyDto.getValue();
            }
        }

        // No mapping entry for this property, so the value is used as given.
        return propertyDto.getValue();
    }

    private boolean isForImport(ConfigurationDtoConfigObject object) {
        // A non-null object is expected to carry metadata, since getMetadata() is called on it
        // unchecked.
        return object != null && object.getMetadata().isSelected();
    }

    /**
     * A blank name returns empty without scanning; otherwise the first exact, case-sensitive user
     * name match wins.
     */
    private Optional<User> getUser(List<User> allUsers, String userName) {
        Optional<User> user = Optional.empty();
        if (StringUtils.isNotBlank(userName)) {
            user = allUsers.stream().filter(u -> u.getUserName().equals(userName)).findFirst();
        }
        return user;
    }

    /**
     * A blank name returns empty without scanning; otherwise the first exact, case-sensitive group
     * name match wins.
     */
    private Optional<UserGroup> getGroup(List<UserGroup> allGroups, String groupName) {
        Optional<UserGroup> group = Optional.empty();
        if (StringUtils.isNotBlank(groupName)) {
            group = allGroups.stream().filter(g -> g.getName().equals(groupName)).findFirst();
        }
        return group;
    }

    private List<PluginConfigurationPropertiesMapping> getMappings(ConfigurationDtoDashboardGadget gadgetDto) {

        // Gadgets from a plugin use that plugin's mapping, while gadgets without a plugin key, or
        // listed as migrated, use the system mapping looked up by gadget key.
        if (StringUtils.isNotBlank(gadgetDto.getPluginKey()) && !migratedGadget.contains(gadgetDto.getKey())) {
            return pluginConfigurationTransferSupportService.getMapping(gadgetDto.getPluginKey());
        } else {
            return systemConfigurationPropertiesMapperSupport.getMapping(gadgetDto.getKey());
        }
    }
}
