/*
 * Copies a process's variable values into its row of its process definition's pm_idx_ table. It
 * reads the definition id first, then the table's columns from JDBC metadata, then the process's
 * processdata rows. Each variable whose lower-cased id names a column yields one UPDATE of that
 * column on the row whose processid matches. Nothing is written when the process or the table is
 * missing.
 */
package com.valdador.pwfl.workflow.rodo.service;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Rebuilds the pm_idx_&lt;process definition&gt; row of a process from its current data: every variable
 * of the process (processdata) that has a column in the index table gets its current value there.
 */
@Slf4j
@Component
public class PmIdxSynchronizationAdapterImpl implements PmIdxSynchronizationAdapter {

	private static final String PM_IDX_PREFIX = "pm_idx_";

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	@Transactional
	@SuppressWarnings("unchecked")
	public void synchronize(String processId) {
		Session session = sessionFactory.getCurrentSession();
		SQLQuery defQuery = session.createSQLQuery("SELECT pd.processdefinitionid FROM processes p "
				+ "JOIN processdefinitions pd ON pd.objectid = p.processdefinition WHERE p.id = :processId");
		defQuery.setString("processId", processId);
		String processDefId = (String) defQuery.uniqueResult();
		if (processDefId == null) {
			log.warn("Process [{}] does not exist, pm_idx not synchronized", processId);
			return;
		}
		// The table name is the prefix plus the definition id, so definition invoice gives
		// pm_idx_invoice.
		Map<String, String> columns = indexColumns(session, PM_IDX_PREFIX + processDefId);
		if (columns.isEmpty()) {
			log.info("No index table for process definition [{}]", processDefId);
			return;
		}
		SQLQuery dataQuery = session.createSQLQuery("SELECT d.variabledefinitionid, d.variablevaluevchar, d.variablevaluelong, "
				+ "d.variablevaluedbl, d.variablevaluebool, d.variablevaluedate FROM processdata d "
				+ "JOIN processes p ON p.objectid = d.process WHERE p.id = :processId ORDER BY d.ordno");
		dataQuery.setString("processId", processId);
		Map<String, Object> values = new HashMap<>();
		for (Object[] row : (List<Object[]>) dataQuery.list()) {
			// Lower-cased to match the keys of indexColumns. The variable processid is skipped so
			// the row's key column is never rewritten.
			String variableId = ((String) row[0]).toLowerCase(Locale.ROOT);
			String column = "processid".equals(variableId) ? null : columns.get(variableId);
			// Rows come in ordno order, so when two rows map to one column the lowest ordno wins.
			if (column != null && !values.containsKey(column)) {
				values.put(column, firstNonNull(row));
			}
		}
		String table = columns.get("");
		for (Map.Entry<String, Object> value : values.entrySet()) {
			// Column and table names come from database metadata, so only the value is bound. A
			// null value is written as the NULL literal instead of being bound.
			String sql = "UPDATE " + table + " SET " + value.getKey() + " = "
					+ (value.getValue() == null ? "NULL" : ":value") + " WHERE processid = :processId";
			SQLQuery update = session.createSQLQuery(sql);
			if (value.getValue() != null) {
				update.setParameter("value", value.getValue());
			}
			update.setString("processId", processId);
			update.executeUpdate();
		}
		log.info("pm_idx of process [{}] synchronized: {} columns", processId, values.size());
	}

	/**
	 * Skips index 0, the variable id, and returns the first set value in the order varchar, long,
	 * double, boolean, date. For example, [id, null, 7, null, null, null] gives 7, and all nulls
	 * give null.
	 */
	private static Object firstNonNull(Object[] row) {
		for (int i = 1; i < row.length; i++) {
			if (row[i] != null) {
				return row[i];
			}
		}
		return null;
	}

	/**
	 * Column names (lower case to the name in the database) of the index table, as the database
	 * reports them; the table's own name is kept under "". Empty when there is no such table.
	 */
	private static Map<String, String> indexColumns(Session session, String table) {
		Map<String, String> columns = new HashMap<>();
		session.doWork(connection -> {
			DatabaseMetaData metaData = connection.getMetaData();
			// Tries lower case, upper case and the name as given, because databases report
			// unquoted names in different cases. It stops at the first spelling that returns
			// columns.
			for (String name : new String[] {table.toLowerCase(Locale.ROOT), table.toUpperCase(Locale.ROOT), table}) {
				try (ResultSet rs = metaData.getColumns(null, null, name, null)) {
					while (rs.next()) {
						String column = rs.getString("COLUMN_NAME");
						columns.put(column.toLowerCase(Locale.ROOT), column);
						// TABLE_NAME keeps the database's own spelling, which synchronize uses in
						// its UPDATE.
						columns.put("", rs.getString("TABLE_NAME"));
					}
				}
				if (!columns.isEmpty()) {
					return;
				}
			}
		});
		return columns;
	}
}
