/*
 * Supplies default SQL fragments shared by the database-specific implementations, which override
 * the ones whose syntax differs on their database. Boolean literals come from the active Hibernate
 * dialect, and the other methods splice their arguments into SQL as given.
 */
package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractNativeSql implements NativeSql {

    @Override
    public String getBooleanValue(boolean value) {
        return HibernateUtil.getDialect().toBooleanValueString(value);
    }

    @Override
    public String getRenameTableQuery(String currentName, String newName) {
        return StringUtils.join("ALTER TABLE ", currentName, " RENAME TO ", newName);
    }

    @Override
    public String concat(String...values) {
        // Joins with the SQL || operator, so concat("a", "b") gives "a || b", and a single value
        // is returned unchanged.
        return StringUtils.join(values, " || ");
    }

    @Override
    public String getRenameColumnQuery(String tableName, String oldName, String newName) {
        return "ALTER TABLE " + tableName + " RENAME " + oldName + " TO " + newName;
    }

    @Override
    public String wrapBulkedQueries(String query) {
        return query;
    }

    @Override
    public CollationSettings getDatabaseCollationSettings(Connection con) throws SQLException {
        // Reports the collation as neither case- nor accent-insensitive.
        return new CollationSettings(false, false);
    }

    /**
     * The clause selects rows whose value is neither null nor empty, and it starts with a space
     * so it can be appended directly.
     */
    @Override
    public String getNotNullOrEmptyWhereClause(String variableId) {
        return " " + variableId + " IS NOT NULL AND " + variableId + " <> ''";
    }
}
