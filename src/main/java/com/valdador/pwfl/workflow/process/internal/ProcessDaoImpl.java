/*
 * Reads and deletes workflow process data, combining Hibernate criteria queries on ProcessEntity
 * with native SQL against per-definition index tables. Each process definition names its own index
 * table in pm_processtypes, and getProcessIdxTableName resolves that name. The delete and search
 * methods build their SQL around the resolved table. Deleting by process id first loads the
 * process with its definition joined, then looks up that definition's table. The native queries
 * run on the session returned by the inherited getSession.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateBaseDao;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.workflow.process.ProcessDao;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.util.List;
import java.util.Map;

import org.hibernate.FetchMode;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("processDao")
public class ProcessDaoImpl extends HibernateBaseDao<com.valdador.pwfl.workflow.process.Process, Long>
		implements ProcessDao {

	public ProcessDaoImpl() {
		super();
		// Points the inherited type at ProcessEntity, the same class the criteria in
		// getByProcessId query.
		this.type = ProcessEntity.class;
	}

	@Autowired
	private SharkTransactionManager sharkTxManager;

	/**
	 * Matches sprocesstypename against the definition id and returns the first row's table name,
	 * or null when no row matches.
	 */
	public String getProcessIdxTableName(String processDefId) {
		String query = "select sprocessindecestable from pm_processtypes ";
		query += "where sprocesstypename=:processDefId ";

		SQLQuery sql = this.getSession().createSQLQuery(query);
		sql.setString("processDefId", processDefId);
		sql.addScalar("sprocessindecestable", StandardBasicTypes.STRING);
		List<String> list = sql.list();

		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}

	@Override
	public void deleteProcessDataFromIdxTable(String processId) {

		String processIdxTable = this.getProcessIdxTableNameByProcessId(processId);

		// The table name is concatenated because SQL cannot bind identifiers as parameters; only
		// processId is bound.
		String query = "delete from " + processIdxTable + " where processId =:processId ";

		SQLQuery sql = this.getSession().createSQLQuery(query);
		sql.setString("processId", processId);
		sql.executeUpdate();
	}

	private String getProcessIdxTableNameByProcessId(String processId) {
		com.valdador.pwfl.workflow.process.Process process = getByProcessId(processId, "processDefinition");
		String processDefId = process.getProcessDefinition().getProcessDefinitionId();
		return getProcessIdxTableName(processDefId);
	}

	public com.valdador.pwfl.workflow.process.Process getByProcessId(String processId, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessEntity.class);
		dc.add(Restrictions.eq("processId", processId));
		// Each named association is fetched in the same SQL join, so the definition is loaded
		// along with the process.
		for (String join : joins) {
			dc.setFetchMode(join, FetchMode.JOIN);
		}

		List<com.valdador.pwfl.workflow.process.Process> processes = findByCriteria(dc);
		if (processes != null && !processes.isEmpty()) {
			return processes.get(0);
		}
		return null;
	}

	/**
	 * Builds the query from the map. For example, {a=1, b=x} on table T gives "select * from T
	 * where a = :a and b = :b". An empty map gives no where clause and returns every row.
	 */
	public List<Map<String, Object>> findByIndexes(String processDefId, Map<String, Object> indexes) {
		String processIdxTable = getProcessIdxTableName(processDefId);
		if (processIdxTable == null) {
			throw new IllegalArgumentException("Unknown process definition: " + processDefId);
		}
		StringBuilder query = new StringBuilder();
		query.append("select * from " + processIdxTable);
		boolean first = true;
		for (String key : indexes.keySet()) {
			if (!first) {
				query.append(" and ");
			} else {
				query.append(" where ");
			}
			query.append(key + " = :" + key);
			first = false;
		}

		SQLQuery sql = this.getSession().createSQLQuery(query.toString());

		// Binding waits until the query string is complete, because each key serves as both the
		// column and the parameter name.
		for (String key : indexes.keySet()) {
			sql.setParameter(key, indexes.get(key));
		}

		// Each row comes back as a map from column alias to value.
		return sql.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP).list();
	}

}
