/*
 * Answers which system dashboards and system gadgets a user or group sees, and stores a user's own
 * property values for system gadgets. Per-user dashboard lists come from UserSystemDashboardCache
 * and group lists come straight from DashboardDefinitionProvider. The ids of default dashboards
 * come from DefaultDashboardDao and are then matched against those lists by id equality. Writing
 * or deleting gadget properties goes through SystemDashboardGadgetPropertyDao and is followed by
 * invalidating that user's cache entry.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.exception.DashboardNotFoundException;
import com.valdador.pwfl.dashboard.persistence.DefaultDashboardDao;
import com.valdador.pwfl.dashboard.persistence.SystemDashboardGadgetPropertyDao;
import com.valdador.pwfl.workflow.CheckView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Slf4j
@Service
@Transactional
public class SystemDashboardServiceImpl implements SystemDashboardService {

    @Autowired
    private UserSystemDashboardCache userSystemDashboardCache;

    @Autowired
    private DefaultDashboardDao defaultDashboardDao;

    @Autowired
    private SystemDashboardGadgetPropertyDao systemDashboardGadgetPropertyDao;

    @Autowired
    private CheckView checkView;

    @Autowired
    private DashboardDefinitionProvider dashboardDefinitionProvider;

    @Override
    public List<SystemDashboard> getSystemDashboardsForUser(User user) {
        return userSystemDashboardCache.get(user);
    }

    @Override
    public List<SystemDashboard> getSystemDashboardsForGroup(UserGroup group) {
        return dashboardDefinitionProvider.getSystemDashboardsForGroup(group);
    }

    @Override
    public Dashboard getSystemDashboardForUser(String id, User user) throws DashboardNotFoundException {
        // The match is on the full id; for a process dashboard that is the combined form, such as
        // "tasks#42", not "tasks".
        Optional<SystemDashboard> cachedSystemDashboard = userSystemDashboardCache.get(user).stream()
            .filter(cachedDashboard -> cachedDashboard.getId().equals(id))
            .findFirst();
        if (!cachedSystemDashboard.isPresent()) {
            throw new DashboardNotFoundException(id);
        }
        return cachedSystemDashboard.get();
    }

    @Override
    public Optional<SystemDashboard> findSystemDashboardForUser(String systemDashboardId, User user) {
        return userSystemDashboardCache.get(user).stream()
            .filter(dashboard -> dashboard.getId().equals(systemDashboardId))
            .findFirst();
    }

    @Override
    public Optional<SystemDashboard> findDefaultSystemDashboardForUser(User user) {
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");
        // A null id means there is no default row for this user, which maps to an empty result
        // instead of a lookup.
        String systemDashboardId = defaultDashboardDao.getDefaultSystemDashboardIdForUser(user);
        if (systemDashboardId == null) {
            return Optional.empty();
        }
        return findSystemDashboardForUser(systemDashboardId, user);
    }

    @Override
    public Optional<SystemDashboard> findDefaultSystemDashboardForUserGroup(User user) {
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");
        // The default is taken from the user's group assignment but resolved in the user's own
        // cached list, so a group default that is not in that list yields empty.
        String systemDashboardId = defaultDashboardDao.getDefaultSystemDashboardIdForUserGroup(user);
        if (systemDashboardId == null) {
            return Optional.empty();
        }
        return findSystemDashboardForUser(systemDashboardId, user);
    }

    @Override
    public Optional<SystemDashboard> findDefaultSystemDashboardForGroup(UserGroup group) {
        Assert.notNull(group, "[Assertion failed] - this argument is required; it must not be null");
        String systemDashboardId = defaultDashboardDao.getDefaultSystemDashboardIdForGroup(group);
        if (systemDashboardId == null) {
            return Optional.empty();
        }
        // Resolved against the provider's list for the group, bypassing the per-user cache.
        return getSystemDashboardsForGroup(group).stream()
            .filter(systemDashboard -> systemDashboard.getId().equals(systemDashboardId))
            .findFirst();
    }

    @Override
    public Optional<SystemDashboardGadget> findGadgetForUser(User user, String gadgetId) {
        // Searches every gadget of every dashboard in cache order. If two dashboards carry the
        // same gadget id, the gadget from the earlier dashboard is returned.
        return getSystemDashboardsForUser(user).stream()
            .flatMap(systemDashboard -> Arrays.stream(systemDashboard.getGadgets()))
            .filter(gadget -> gadget.getSystemGadgetId().equals(gadgetId))
            .findFirst();
    }

    @Override
    public void updateSystemGadgetProperties(User user, SystemDashboardGadget systemGadget) {
        Map<String, Property<?>> systemGadgetProperties = systemGadget.getProperties();
        List<SystemDashboardGadgetProperty> persistedProperties = this.systemDashboardGadgetPropertyDao
                .getByUserAndSystemGadgetId(user, systemGadget.getSystemGadgetId());
        systemGadget.getProperties().forEach((key, value) -> {
            if (!systemGadgetProperties.containsKey(key)) {
                throw new IllegalArgumentException(String.format("Property %s could not be found in gadget %s", key,
                        systemGadget.getSystemGadgetId()));
            }
            // An existing row with the same property name is reused, so merge updates it.
            // Otherwise a new row for this user and gadget is built and merge inserts it.
            SystemDashboardGadgetProperty systemDashboardGadgetProperty = persistedProperties
                    .stream()
                    .filter(persistedProperty -> persistedProperty.getName().equals(key))
                    .findFirst()
                    .orElse(new SystemDashboardGadgetProperty(user, systemGadget.getSystemGadgetId(), value.getName(),
                            value.getRawValue()));
            systemDashboardGadgetProperty.setValue(value.getRawValue());
            this.systemDashboardGadgetPropertyDao.merge(systemDashboardGadgetProperty);
        });
        // Invalidated after all merges, so the next getSystemDashboardsForUser call does not
        // return entries built before this change.
        userSystemDashboardCache.invalidateForUser(user);
    }

    /**
     * Deletes rows one by one, then invalidates the user dashboard cache.
     */
    @Override
    public void deleteSystemDashboardGadgetPropsForUser(User user) {
        this.systemDashboardGadgetPropertyDao
            .getByUser(user)
            .forEach(this.systemDashboardGadgetPropertyDao::delete);
        // Runs after the deletes for the same reason as in updateSystemGadgetProperties.
        userSystemDashboardCache.invalidateForUser(user);
    }
}
