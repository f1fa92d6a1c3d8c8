/*
 * Works out how long a stored variable value may be, raising a default limit to the real column
 * width read from the database when a value exceeds that default. Every public entry point ends in
 * the private getColumnLength, which runs the dialect's column-length query. That lookup is
 * skipped in simulation mode and for DB2, DB2AS400 and Oracle, where the default is used instead.
 */
package com.valdador.pwfl.database.length;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ColumnLengthUtils {

    public static final int MAX_VARIABLE_VALUE_LENGTH = 4000;

    public static final int ELASTIC_MAX_VARIABLE_VALUE_LENGTH = 32766;

    /**
     * Queries the database only when the value is longer than the default, and never returns less
     * than the default. Example: default 4000 with a 5000-character value gives 8000 for an
     * 8000-wide column and 4000 for a 2000-wide one. A null value has length 0, so the default
     * comes back. processDefId serves as the table suffix.
     */
    public static int getValueMaxLength(String variableId, String processDefId, String variableValue,
            int defaultMaxLength) {
        int varLength = StringUtils.length(variableValue);
        int maxLength = defaultMaxLength;
        if (varLength > maxLength) {
            int maxLengthInBase = getColumnLengthFromBaseProperties(processDefId, variableId, defaultMaxLength);
            if (maxLengthInBase > maxLength) {
                maxLength = maxLengthInBase;
            }
        }

        return maxLength;

    }

    public static int getValueMaxLengthForTable(String tableName, String variableId, String variableValue,
            int defaultMaxLength, int absoluteMaxLength) {
        int varLength = StringUtils.length(variableValue);
        int maxLength = defaultMaxLength;
        if (varLength > maxLength) {
            int maxLengthInBase = getColumnLength(tableName, variableId, defaultMaxLength);
            if (maxLengthInBase > maxLength) {
                maxLength = maxLengthInBase;
            }
        }

        // The cap applies even when no lookup happened: a default of 40000 with an absolute limit
        // of 32766 returns 32766.
        return Math.min(maxLength, absoluteMaxLength);
    }

    public static int getColumnLengthFromBaseProperties(String tableSuffix, String columnName, int defaultMaxLength) {
        if (SimulationUtils.isInSimulation())
            return defaultMaxLength;

        // Per-definition tables are named by prefixing the suffix with pm_idx_.
        String tableName = "pm_idx_" + tableSuffix;
        return getColumnLength(tableName, columnName, defaultMaxLength);
    }

    public static int getColumnLength(String tableName, String columnName, int defaultMaxLength) {
        if (SimulationUtils.isInSimulation())
            return defaultMaxLength;

        return getColumnLength(tableName, columnName).orElse(defaultMaxLength);
    }

    private static Optional<Integer> getColumnLength(String tableName, String columnName) {
        // Returning empty here makes the public overload fall back to the caller's default.
        if (NativeSqlUtils.getDatabaseType() == DatabaseType.DB2 ||
                NativeSqlUtils.getDatabaseType() == DatabaseType.DB2AS400 ||
                NativeSqlUtils.getDatabaseType() == DatabaseType.Oracle) {
            return Optional.empty();
        }

        SimpleQuery tableColumnLengthQuery = new SimpleQuery(NativeDatabase.getImplementation()
                .getColumnLengthQuery(tableName, columnName));
        Integer length = (Integer) tableColumnLengthQuery.uniqueResult();
        // A null or -1 result is treated as unknown and replaced by the dialect's default column
        // length, not the caller's default, so this branch never returns empty.
        if (length != null && length != -1) {
            return Optional.of(length);
        }

        return Optional.of(NativeDatabase.getImplementation().defaultMaxColumnLength());
    }
}
