/*
 * Caches each user's list of system dashboards in a hybrid cache keyed by user name. On a miss,
 * the load function looks up the user and asks the definition provider for that user's dashboards,
 * and entries expire one hour after they are written. Callers read through get, and the invalidate
 * methods drop one user, every member of a group, a user or group named by id, or everything, so
 * the next get reloads. init runs after injection and must finish before any other method, because
 * the cache field stays null until then.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowHybridCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.HybridCacheConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class UserSystemDashboardCache {

    @Autowired
    private DashboardDefinitionProvider dashboardDefinitionProvider;

    @Autowired
    private UserService userService;

    @Autowired
    private CacheFactory cacheFactory;

    private PlusWorkflowHybridCache<String, List<SystemDashboard>> userSystemDashboards;

    @PostConstruct
    private void init() {
        // Two cache ids are passed, one for access and one for data. Both must be distinct
        // SystemCacheId values known to the factory.
        userSystemDashboards = cacheFactory.createHybridCache(SystemCacheId.USER_SYSTEM_DASHBOARDS_ACCESS_CACHE,
                SystemCacheId.USER_SYSTEM_DASHBOARDS_DATA_CACHE,
                HybridCacheConfig
                .<String, List<SystemDashboard>>builder()
                .expireAfterWrite(Duration.ofHours(1))
                .loadFunction(userName -> {
                    // The load function gets the cache key, which is the user name taken in get.
                    User user = userService.getUser(userName);
                    return dashboardDefinitionProvider.getSystemDashboardsForUser(user);
                })
                .build());
    }

    public List<SystemDashboard> get(User user) {
        // A null user returns an empty list without touching the cache.
        if (user == null) {
            return Collections.emptyList();
        }
        List<SystemDashboard> systemDashboards = new ArrayList<>();
        // Any failure from the cache or its loader is logged and swallowed, so the caller gets an
        // empty list rather than an exception.
        try {
            systemDashboards = userSystemDashboards.get(user.getUserName());
        } catch (Exception e) {
            log.error(String.format("Error occurred on trying to access system dashboard cache for user %s", user), e);
        }
        return systemDashboards;
    }

    /**
     * Unlike get, this method needs a non-null user.
     */
    public void invalidateForUser(User user) {
        userSystemDashboards.invalidate(user.getUserName());
    }

    public void invalidateForGroup(UserGroup userGroup) {
        userGroup.getUsers()
                .forEach(this::invalidateForUser);
    }

    /**
     * resourceId is looked up as a group id when isGroup is true and as a user name otherwise. Ids
     * that match nothing are ignored.
     */
    public void invalidateForResource(String resourceId, boolean isGroup) {
        if (isGroup) {
            UserGroup group = userService.getGroup(resourceId, "users");
            if (group != null) {
                invalidateForGroup(group);
            }
        } else {
            User user = userService.getUser(resourceId);
            if (user != null) {
                invalidateForUser(user);
            }
        }
    }

    public void invalidateAll() {
        userSystemDashboards.invalidateAll();
    }

}
