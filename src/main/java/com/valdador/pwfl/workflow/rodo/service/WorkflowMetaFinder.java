/*
 * Reads identifying metadata of workflow processes and activities straight from the engine's
 * tables, using native SQL in the current Hibernate session. Each query joins a process or
 * activity row to its definition row and state rows. It aliases the columns to property names of
 * ProcessDataUpdateMeta or ActivityDataUpdateMeta, so the alias-to-bean transformer can fill them.
 * The two scalar helpers declare the types of those aliases; the activity queries use both because
 * they select process and activity columns together. The object-id column name comes from
 * NativeDatabase each time a query string is built.
 */
package com.valdador.pwfl.workflow.rodo.service;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.workflow.process.ProcessTranslationTable;
import com.valdador.pwfl.workflow.rodo.meta.ActivityDataUpdateMeta;
import com.valdador.pwfl.workflow.rodo.meta.ProcessDataUpdateMeta;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WorkflowMetaFinder {

	@Autowired
	private SessionFactory sessionFactory;
	
	/**
	 * Transactional so getCurrentSession finds a session bound to a transaction; returns an empty
	 * Optional when no row matches the id.
	 */
	@Transactional
	public Optional<ProcessDataUpdateMeta> findProcessMeta(final String processId) {
		// The inner joins drop a process whose definition or state row is missing, so such a
		// process also yields an empty result.
		String query = "SELECT processdefinitions.packageid as packageId, "
				+ "processdefinitions.processdefinitionid as processDefId, "
				+ "processdefinitions.processdefinitionversion as packageVersion, "
				+ "processstates.name as processState, "
				+ "processes." + NativeDatabase.getSharkObjectIdColumnName() + " as processObjectId "
				+ "FROM processes "
				+ "INNER JOIN processdefinitions "
				+ "ON processes.processdefinition = processdefinitions." + NativeDatabase.getSharkObjectIdColumnName() + " "
				+ "INNER JOIN processstates "
				+ "ON processstates." + NativeDatabase.getSharkObjectIdColumnName() + " = processes.state "
				+ "WHERE processes.id = :processid";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setString("processid", processId);
		// Once scalars are declared, Hibernate returns only those aliases, with those types. Each
		// alias must match a settable bean property of that type, e.g. processObjectId as a Long.
		addProcessScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ProcessDataUpdateMeta.class));
		// uniqueResult gives null when no row matches and throws when more than one row has this
		// id.
		ProcessDataUpdateMeta updateMeta = (ProcessDataUpdateMeta) sqlQuery.uniqueResult();
		if (updateMeta != null) {
			// The process id is not in the select list, so the bean takes it from the argument.
			updateMeta.setProcessId(processId);
		}
		return Optional.ofNullable(updateMeta);
	}

	/**
	 * Returns the distinct process ids whose translation entry has exactly the trimmed name, in
	 * first-seen order, or an empty list when none match; a null name fails on trim.
	 */
	@Transactional
	public List<String> findProcessId(final String processName) {
		Session session = sessionFactory.getCurrentSession();
		Criteria criteria = session.createCriteria(ProcessTranslationTable.class);
		criteria.add(Restrictions.eq("name", processName.trim()));
		List<ProcessTranslationTable> translations = criteria.list();
		return translations.stream().map(translation -> translation.getProcessId()).distinct().collect(Collectors.toList());
	}
	
	/**
	 * Unlike the process lookup, this returns null rather than an empty Optional when no activity
	 * has the id, and the process id comes from the activities row itself.
	 */
	@Transactional
	public ActivityDataUpdateMeta findActivityMeta(final String activityId) {
		String query = "SELECT activities.activitydefinitionid as activityDefId, "
				+ "activities.id as activityId, "
				+ "activities.process as processObjectId, "
				+ "activities.processid as processId, "
				+ "activities." + NativeDatabase.getSharkObjectIdColumnName() + " as activityObjectId, "
				+ "activitystates.name as activityState, "
				+ "processdefinitions.processdefinitionid as processDefId, "
				+ "processdefinitions.processdefinitionversion as packageVersion, "
				+ "processdefinitions.packageid as packageId, "
				+ "processstates.name as processState "
				+ "FROM activities "
				+ "INNER JOIN activitystates "
				+ "ON activities.state = activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " "
				+ "INNER JOIN processes "
				+ "ON processes." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.process "
				+ "INNER JOIN processdefinitions "
				+ "ON processes.processdefinition = processdefinitions." + NativeDatabase.getSharkObjectIdColumnName() + " "
				+ "INNER JOIN processstates "
				+ "ON processstates." + NativeDatabase.getSharkObjectIdColumnName() + " = processes.state "
				+ "WHERE activities.id = :activityId";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setString("activityId", activityId);
		// Together the two helpers declare ten aliases, matching the ten selected columns;
		// dropping either would leave the matching bean properties unfilled.
		addProcessScalars(sqlQuery);
		addActivityScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityDataUpdateMeta.class));
		return (ActivityDataUpdateMeta) sqlQuery.uniqueResult();
	}
	
	/**
	 * Same columns and joins as the single-activity lookup, but filtered by the owning process id;
	 * yields an empty list when the process has no activities.
	 */
	@Transactional
	public List<ActivityDataUpdateMeta> findAllActivityMeta(final String processId) {
		String query = "SELECT activities.activitydefinitionid as activityDefId, "
				+ "activities.id as activityId, "
				+ "activities.process as processObjectId, "
				+ "activities.processid as processId, "
				+ "activities." + NativeDatabase.getSharkObjectIdColumnName() + " as activityObjectId, "
				+ "activitystates.name as activityState, "
				+ "processdefinitions.processdefinitionid as processDefId, "
				+ "processdefinitions.processdefinitionversion as packageVersion, "
				+ "processdefinitions.packageid as packageId, "
				+ "processstates.name as processState "
				+ "FROM activities "
				+ "INNER JOIN activitystates "
				+ "ON activities.state = activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " "
				+ "INNER JOIN processes "
				+ "ON processes." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.process "
				+ "INNER JOIN processdefinitions "
				+ "ON processes.processdefinition = processdefinitions." + NativeDatabase.getSharkObjectIdColumnName() + " "
				+ "INNER JOIN processstates "
				+ "ON processstates." + NativeDatabase.getSharkObjectIdColumnName() + " = processes.state "
				+ "WHERE activities.processid = :processId";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setString("processId", processId);
		addProcessScalars(sqlQuery);
		addActivityScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityDataUpdateMeta.class));
		return sqlQuery.list();
	}
	
	/**
	 * Declares the five process-level aliases used by all three native queries, each as a String
	 * except the Long object id.
	 */
	private void addProcessScalars(SQLQuery sqlQuery) {
		sqlQuery.addScalar("packageId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("processDefId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("packageVersion", StandardBasicTypes.STRING);
		sqlQuery.addScalar("processState", StandardBasicTypes.STRING);
		sqlQuery.addScalar("processObjectId", StandardBasicTypes.LONG);
	}

	/**
	 * Declares the five activity-level aliases, including processId, which only the activity
	 * queries select.
	 */
	private void addActivityScalars(SQLQuery sqlQuery) {
		sqlQuery.addScalar("activityId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("activityDefId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("activityObjectId", StandardBasicTypes.LONG);
		sqlQuery.addScalar("activityState", StandardBasicTypes.STRING);
		sqlQuery.addScalar("processId", StandardBasicTypes.STRING);
	}
}
