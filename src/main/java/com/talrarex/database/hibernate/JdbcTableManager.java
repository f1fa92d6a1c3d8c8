/*
 * Hibernate Work that checks, through JDBC metadata, whether a table with the given name exists.
 * Run it with a session's doWork, then read isExists for the answer.
 */
package com.talrarex.database.hibernate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.jdbc.Work;

public class JdbcTableManager implements Work {

    private final String tableName;
    /**
     * Never reset, so a reused instance keeps reporting true after its first hit.
     */
    private boolean exists = false;

    public JdbcTableManager(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void execute(Connection connection) throws SQLException {
        DatabaseMetaData meta = null;
        ResultSet resultSet = null;

        meta = connection.getMetaData();
        // JDBC treats the table name as a search pattern and null catalog and schema as
        // unrestricted. Names matched by "_" or "%" can therefore come back, which is why the loop
        // below requires an exact, case-sensitive match.
        resultSet = meta.getTables(null, null, tableName, null);
        try {
            while (resultSet.next()) {
                String tName = resultSet.getString("TABLE_NAME");

                if (tName != null && tName.compareTo(tableName) == 0) {
                    exists = true;
                    break;
                }
            }
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }

    public boolean isExists() {
        return exists;
    }

}
