/*
 * Keeps an in-memory copy of the pm_rights table and of the user-to-group membership, so rights
 * and group lookups do not query the database each time. Both maps are loaded together on one JDBC
 * connection into a Snapshot record. The snapshot is replaced by a single volatile write, so a
 * reader that fetches the field once sees the old pair or the new pair, never a mix. The snapshot
 * is loaded at startup and then reloaded on a schedule; if a reload fails, readers keep the
 * previous snapshot.
 */
package com.valdador.pwfl.security.rights;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class RightsCacheService {
    @Autowired
    private TransactionWrapper transactionWrapper;
    /**
     * Starts empty, so lookups return empty results if the first load fails. The field is replaced
     * whole rather than mutated, which is why volatile is enough to make a new snapshot visible.
     */
    private volatile Snapshot snapshot = new Snapshot(new ConcurrentHashMap<>(), new ConcurrentHashMap<>());

    /**
     * Rights are keyed by resource and group flag, then by level; group ids are keyed by user id.
     */
    private record Snapshot(ConcurrentMap<ResourceRightsKey, Map<String, Right>> rights,
                            ConcurrentMap<String, List<String>> userGroups) {
    }

    /**
     * The same resource id can hold separate rights as a user and as a group, so the flag is part
     * of the key.
     */
    private record ResourceRightsKey(String resourceId, boolean isGroup) {
    }

    @PostConstruct
    private void init() {
        // Fills the cache before the bean is used; a failure here is logged rather than thrown,
        // which leaves the empty snapshot in place.
        invalidateCache();
    }

    /**
     * A fixed delay counts 30 seconds from the end of the previous run, so scheduled reloads do
     * not overlap each other.
     */
    @Scheduled(fixedDelay = 30_000L)
    public void invalidateCache() {
        try {
            // The field is assigned only after both maps have loaded, so a half-loaded snapshot is
            // never visible.
            snapshot = transactionWrapper.doInSneakyHibernateJdbcConnection(this::loadSnapshot);
        } catch (Exception e) {
            // Swallowing the error keeps the previous snapshot in service until the next run.
            log.warn("Failed to refresh rights cache", e);
        }
    }

    private Snapshot loadSnapshot(Connection connection) throws SQLException {
        return new Snapshot(loadRights(connection), loadUserGroups(connection));
    }

    private ConcurrentMap<ResourceRightsKey, Map<String, Right>> loadRights(Connection connection) throws SQLException {
        ConcurrentMap<ResourceRightsKey, Map<String, Right>> rights = new ConcurrentHashMap<>();
        try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM pm_rights");
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                Right right = mapRight(resultSet);
                // A null group flag counts as a user right.
                ResourceRightsKey key = new ResourceRightsKey(right.getResourceId(), Boolean.TRUE.equals(right.getGroup()));
                // Each level appears at most once per key, so a later row with the same level
                // replaces the earlier one. For example, two 'read' rows for resource R leave only
                // the last one.
                rights.computeIfAbsent(key, ignored -> new ConcurrentHashMap<>())
                    .put(right.getLevel(), right);
            }
        }
        return rights;
    }

    private ConcurrentMap<String, List<String>> loadUserGroups(Connection connection) throws SQLException {
        ConcurrentMap<String, List<String>> userGroups = new ConcurrentHashMap<>();
        String objectIdColumn = NativeDatabase.getSharkObjectIdColumnName();
        String query = "SELECT usertable.userid, grouptable.groupid FROM usergrouptable, usertable, grouptable "
            + "WHERE usertable." + objectIdColumn + " = usergrouptable.userid "
            + "AND grouptable." + objectIdColumn + " = usergrouptable.groupid";
        try (PreparedStatement preparedStatement = connection.prepareStatement(query);
             ResultSet resultSet = preparedStatement.executeQuery()) {
            while (resultSet.next()) {
                String userId = resultSet.getString(1);
                String groupId = resultSet.getString(2);
                // A user with no membership rows gets no entry at all.
                userGroups.computeIfAbsent(userId, ignored -> new ArrayList<>()).add(groupId);
            }
        }
        return userGroups;
    }

    public List<Right> getRights(String resourceId, boolean isGroup) {
        Map<String, Right> resourceRights = snapshot.rights().get(new ResourceRightsKey(resourceId, isGroup));
        if (resourceRights == null) {
            return Collections.emptyList();
        }
        // Copies the values so callers cannot change the cached map.
        return new ArrayList<>(resourceRights.values());
    }

    /**
     * Scans every cached resource of the requested kind and takes its right at the given level. A
     * null type accepts any right type; otherwise only rights of that type are kept.
     */
    public List<Right> getRights(boolean forGroups, String level, Byte type) {
        // The level is lower-cased before the lookup, so 'READ' looks up the key 'read'; a null
        // level throws NullPointerException.
        String normalizedLevel = level.toLowerCase();
        List<Right> result = new ArrayList<>();
        for (Map.Entry<ResourceRightsKey, Map<String, Right>> entry : snapshot.rights().entrySet()) {
            if (entry.getKey().isGroup() != forGroups) {
                continue;
            }
            Right right = entry.getValue().get(normalizedLevel);
            if (right != null && (type == null || type.equals(right.getType()))) {
                result.add(right);
            }
        }
        return result;
    }

    public Vector<String> getGroups(String userId) {
        List<String> groups = snapshot.userGroups().get(userId);
        // An unknown user and an empty list both give a fresh empty Vector, so callers can modify
        // the result without touching the cache.
        if (CollectionUtils.isEmpty(groups)) {
            return new Vector<>();
        }
        return new Vector<>(groups);
    }

    private Right mapRight(ResultSet resultSet) throws SQLException {
        Right right = new Right();
        right.setId(resultSet.getLong("id"));
        right.setGroup(resultSet.getBoolean("is_resource_a_group"));
        right.setLevel(resultSet.getString("right_level"));
        right.setResourceId(resultSet.getString("resource_id"));
        right.setType(resultSet.getByte("right_type"));
        return right;
    }
}
