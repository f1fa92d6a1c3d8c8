/*
 * Reads workflow process and activity rows straight from the database with native SQL and maps
 * them onto meta beans through alias-to-bean transformation. Callers pass the names of the
 * object-id and version columns, which are concatenated into the SQL text, while ids, offsets and
 * definition filters are bound as parameters. Activities are paged by object id: a count of rows
 * past an offset, then batches sorted by object id, then the data, deadline and assignment rows
 * whose activity object id lies in an inclusive first–last range. The "ByIds" variants return the
 * same shapes keyed by the string id column instead. Each query runs in the current Hibernate
 * session, and most methods log their elapsed time to two loggers.
 */
package com.valdador.pwfl.indexer.workflow.finder;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.workflow.activities.ActivityAssignmentMeta;
import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.activities.ActivityDeadlineMeta;
import com.talrarex.database.workflow.activities.ActivityMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.administration.scheduledtask.logging.ScheduledTaskLoggerFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
public class WorkflowIndexingMetaFinder {

	/**
	 * History logger from the scheduled-task logging factory; most methods write the same timing
	 * line to it and to the Lombok-generated log, so a timing change usually has to be made in
	 * both places.
	 */
	private final Logger taskLog = ScheduledTaskLoggerFactory.getHistoryLogger();
	
	/**
	 * Shared by every method; only its current session is used, and no session is opened or closed
	 * here.
	 */
	@Autowired
    private SessionFactory sessionFactory;
	
	/**
	 * Counts activities whose object id is strictly greater than offset. The count type differs by
	 * database driver, so the single result is turned into text and parsed, which throws
	 * NumberFormatException past Integer.MAX_VALUE. For example, with object ids 1..800 and offset
	 * 300, the result is 500.
	 */
	public int getActivitiesSize(Long offset, String objectIdColumn, String bundleName) {
		Instant start = Instant.now();
		// The column name goes into the SQL text and must name a column of activities; offset is
		// bound. setLong takes a primitive long, so a null offset fails with a
		// NullPointerException while unboxing.
		String query = "SELECT count(*) FROM activities WHERE " + objectIdColumn + " > :offset ";		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("offset", offset);
		
		int size = Integer.parseInt(sqlQuery.list().get(0).toString());
		Instant finish = Instant.now();
		log.trace(bundleName + "getActivitiesSize from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getActivitiesSize from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return size;
	}
	
	/**
	 * Counts activities with 0 < object id <= toActivityId, excluding rows with a zero or negative
	 * id. With ids 1..800 and toActivityId 300, it returns 300, and getActivitiesSize(300) returns
	 * 500, so the two add up to the total of positive ids.
	 */
	public int getActivitiesAlreadyIndexedSize(Long toActivityId, String objectIdColumn, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT count(*) FROM activities WHERE " + objectIdColumn + " > 0 AND " + objectIdColumn + " <= :toActivityId ";		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("toActivityId", toActivityId);
		
		int size = Integer.parseInt(sqlQuery.list().get(0).toString());
		Instant finish = Instant.now();
		log.trace(bundleName + "getActivitiesAlreadyIndexedSize from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return size;
	}
	
	/**
	 * Loads processes by object id, joined to their definition and state name. The inner joins
	 * drop any process without a matching definition or state row, so the result can be shorter
	 * than processIds. The result order is not fixed because the query has no ORDER BY.
	 */
	public List<ProcessMeta> getProcessMetas(List<Long> processIds, String objectIdColumn, String objectVersionColumn, String bundleName) {
		Instant start = Instant.now();
		// Each alias must match a property of ProcessMeta and a scalar in addProcessMetaScalars.
		// Renaming one without the others breaks the bean mapping.
		String query = "SELECT p." + objectIdColumn + " as objectId, p.id as processId, pd.packageid as packageId, pd.processdefinitionid as processDefinitionId, pd.processdefinitionversion as processDefinitionVersion, "
					 + "ps.name as processState, p.created as createdTime, p.started as startedTime, p.laststatetime as lastStateTime, p.limittime as limitTime, p.resourcerequesterid as resourceRequesterId, "
					 + "p." + objectVersionColumn + " as objectVersion, p.name as name, p.description as description "
					 + "FROM processes p "
					 + "INNER JOIN processdefinitions pd ON p.processdefinition = pd." + objectIdColumn + " "
					 + "INNER JOIN processstates ps ON ps." + objectIdColumn + " = p.state "
					 + "WHERE p." + objectIdColumn + " IN (:processIds)";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("processIds", processIds);
		// Declaring every alias as a scalar makes Hibernate use these exact camelCase names and
		// types rather than the case and type the driver reports, which aliasToBean needs in order
		// to find the setters.
		addProcessMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ProcessMeta.class));
		
		List<ProcessMeta> result = sqlQuery.list();
		
		Instant finish = Instant.now();
		log.trace(bundleName + "getProcessMetas from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getProcessMetas from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return result;
	}
	
	/**
	 * Same select and joins as getProcessMetas, but filters on the string id column p.id;
	 * objectIdColumn is still needed for the two join conditions.
	 */
	public List<ProcessMeta> getProcessMetasByIds(List<String> processIds, String objectIdColumn, String objectVersionColumn, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT p." + objectIdColumn + " as objectId, p.id as processId, pd.packageid as packageId, pd.processdefinitionid as processDefinitionId, pd.processdefinitionversion as processDefinitionVersion, "
					 + "ps.name as processState, p.created as createdTime, p.started as startedTime, p.laststatetime as lastStateTime, p.limittime as limitTime, p.resourcerequesterid as resourceRequesterId, "
					 + "p." + objectVersionColumn + " as objectVersion, p.name as name, p.description as description "
					 + "FROM processes p "
					 + "INNER JOIN processdefinitions pd ON p.processdefinition = pd." + objectIdColumn + " "
					 + "INNER JOIN processstates ps ON ps." + objectIdColumn + " = p.state "
					 + "WHERE p.id IN (:processIds)";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("processIds", processIds);
		addProcessMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ProcessMeta.class));
		
		List<ProcessMeta> result = sqlQuery.list();
		
		Instant finish = Instant.now();
		log.trace(bundleName + "getProcessMetasByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getProcessMetasByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return result;
	}
	
	/**
	 * Returns every processdata row for the given process object ids. Each row carries its owning
	 * process object id in process, so rows of several processes come back mixed in one list.
	 */
	public List<ProcessDataMeta> getProcessDatas(List<Long> processIds, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT pd.variabledefinitionid as variableDefinitionId, pd.variablevaluevchar as variableValueVChar, "
					 + "pd.variablevaluedbl as variableValueDbl, pd.variablevaluelong as variableValueLong, pd.variablevaluedate as variableValueDate, "
					 + "pd.variablevaluebool as variableValueBool, pd.variablevalue as variableValue, pd.process as process "
					 + "FROM processdata pd "
					 + "WHERE pd.process IN (:processIds)";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("processIds", processIds);
		// Both helpers are needed: the shared variable-value scalars, plus the process column that
		// only process data has.
		addWorkflowDataMetaScalars(sqlQuery);
		addProcessDataMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ProcessDataMeta.class));
		
		List<ProcessDataMeta> result = sqlQuery.list();
		
		Instant finish = Instant.now();
		log.trace(bundleName + "getProcessDatas from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getProcessDatas from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return result;
	}
	
	/**
	 * Filters by string process id through a join on the object id column. Because the WHERE tests
	 * p.id, data rows with no matching process are not returned even though the join is a LEFT
	 * JOIN. process still holds the object id, not the string id.
	 */
	public List<ProcessDataMeta> getProcessDatasByIds(List<String> processIds, String objectIdColumn, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT pd.variabledefinitionid as variableDefinitionId, pd.variablevaluevchar as variableValueVChar, "
					 + "pd.variablevaluedbl as variableValueDbl, pd.variablevaluelong as variableValueLong, pd.variablevaluedate as variableValueDate, "
					 + "pd.variablevaluebool as variableValueBool, pd.variablevalue as variableValue, pd.process as process "
					 + "FROM processdata pd "
					 + "LEFT JOIN processes p on pd.process = p." + objectIdColumn + " "
					 + "WHERE p.id IN (:processIds)";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("processIds", processIds);
		addWorkflowDataMetaScalars(sqlQuery);
		addProcessDataMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ProcessDataMeta.class));
		
		List<ProcessDataMeta> result = sqlQuery.list();
		
		Instant finish = Instant.now();
		log.trace(bundleName + "getProcessDatasByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getProcessDatasByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return result;
	}
	
	/**
	 * Keyset paging over all activities: rows with object id greater than offset, sorted by object
	 * id and cut to batchSize. Passing the largest objectId of one batch as the next offset
	 * continues right after it with no gap or repeat. For example, batchSize 100 over ids 1..250
	 * with offset 0 gives ids 1..100, then offset 100 gives 101..200.
	 */
	public List<ActivityMeta> getActivityMetas(Integer batchSize, Long offset, String objectIdColumn, String objectVersionColumn, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT a." + objectIdColumn + " as objectId, a.process as process, a.processid as processId, a.id as activityId, a.activitydefinitionid as activityDefinitionId, "
					 + "ast.name as activityState, a.resourceid as resourceId, a.activated as activatedTime, a.laststatetime as lastStateTime, a." + objectVersionColumn + " as objectVersion, "
					 + "a.performer as performer, a.name as name, a.description as description "
					 + "FROM activities a "
					 + "INNER JOIN activitystates ast ON ast." + objectIdColumn + " = a.state "
					 + "WHERE a." + objectIdColumn + " > :offset "
					 + " ORDER BY a." + objectIdColumn;
		// The database-specific limit wrapper is applied after ORDER BY is in place, so the limit
		// cuts the sorted rows. The returned text replaces the query.
		query = NativeDatabase.getImplementation().getLimitQuery(query, batchSize);
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("offset", offset);
		addActivityMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityMeta.class));
		
		List<ActivityMeta> result = sqlQuery.list();

		Instant finish = Instant.now();
		log.trace(bundleName + "getActivityMetas from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getActivityMetas from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return result;
	}
	
	/**
	 * Same paging as getActivityMetas, restricted through the process and definition joins to one
	 * package and process definition id. No version column is tested, so activities of every
	 * version of that definition match.
	 */
	public List<ActivityMeta> getActivityMetasForDefinition(String packageId, String processDefId, Integer batchSize, Long offset, 
															String objectIdColumn, String objectVersionColumn, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT a." + objectIdColumn + " as objectId, a.process as process, a.processid as processId, a.id as activityId, a.activitydefinitionid as activityDefinitionId, "
					 + "ast.name as activityState, a.resourceid as resourceId, a.activated as activatedTime, a.laststatetime as lastStateTime, a." + objectVersionColumn + " as objectVersion, "
					 + "a.performer as performer, a.name as name, a.description as description "
					 + "FROM activities a "
					 + "INNER JOIN processes p ON a.process = p." + objectIdColumn + " "
					 + "INNER JOIN processdefinitions pd ON p.processdefinition = pd." + objectIdColumn + " "
					 + "INNER JOIN activitystates ast ON ast." + objectIdColumn + " = a.state "
					 + "WHERE a." + objectIdColumn + " > :offset "
					 + "AND pd.packageid = :packageId "
					 + "AND pd.processdefinitionid = :processDefId "
					 + "ORDER BY a." + objectIdColumn;
		// Same limit wrapping as getActivityMetas; the ORDER BY must stay inside the text handed
		// to getLimitQuery.
		query = NativeDatabase.getImplementation().getLimitQuery(query, batchSize);
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("offset", offset);
		sqlQuery.setString("packageId", packageId);
		sqlQuery.setString("processDefId", processDefId);
		addActivityMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityMeta.class));
		
		List<ActivityMeta> result = sqlQuery.list();

		Instant finish = Instant.now();
		log.trace(bundleName + "getActivityMetas from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getActivityMetas from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return result;
	}
	
	/**
	 * Loads activities by string id with no ORDER BY and no limit, so the whole list is fetched in
	 * one query. Activities without a matching state row are dropped by the inner join.
	 */
	public List<ActivityMeta> getActivityMetasByIds(List<String> activityIds, String objectIdColumn, String objectVersionColumn, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT a." + objectIdColumn + " as objectId, a.process as process, a.processid as processId, a.id as activityId, a.activitydefinitionid as activityDefinitionId, "
					 + "ast.name as activityState, a.resourceid as resourceId, a.activated as activatedTime, a.laststatetime as lastStateTime, a." + objectVersionColumn + " as objectVersion, "
					 + "a.performer as performer, a.name as name, a.description as description "
					 + "FROM activities a "
					 + "INNER JOIN activitystates ast ON ast." + objectIdColumn + " = a.state "
					 + "WHERE a.id IN (:activityIds)";
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("activityIds", activityIds);
		addActivityMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityMeta.class));
		
		List<ActivityMeta> result = sqlQuery.list();

		Instant finish = Instant.now();
		log.trace(bundleName + "getActivityMetasByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getActivityMetasByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return result;
	}
	
	/**
	 * Fetches variable rows for every activity whose object id lies in the inclusive range. With a
	 * batch spanning ids 101..200, the data of all 100 activities comes back in one query, tagged
	 * by the activity column.
	 */
	public List<ActivityDataMeta> getActivityDataForBundle(Long firstActivityObjectId, Long lastActivityObjectId, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT ad.variabledefinitionid as variableDefinitionId, ad.variablevaluevchar as variableValueVChar, "
					 + "ad.variablevaluedbl as variableValueDbl, ad.variablevaluelong as variableValueLong, ad.variablevaluedate as variableValueDate, "
					 + "ad.variablevaluebool as variableValueBool, ad.variablevalue as variableValue, ad.activity as activity "
					 + "FROM activitydata ad "
					 + "WHERE ad.activity >= :firstActivityObjectId AND ad.activity <= :lastActivityObjectId ";
		
		// Both bounds are primitive long parameters, so null bounds fail on unboxing. A first
		// bound greater than the last yields an empty list.
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("firstActivityObjectId", firstActivityObjectId);
		sqlQuery.setLong("lastActivityObjectId", lastActivityObjectId);
		addWorkflowDataMetaScalars(sqlQuery);
		addActivityDataMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityDataMeta.class));
		
		List<ActivityDataMeta> result = sqlQuery.list();

		Instant finish = Instant.now();
		// Placeholder logging, unlike the concatenating calls elsewhere, so the message is built
		// only when trace is enabled.
		log.trace("{}getActivityDataForBundle ({} - {}) from DB: {} ms", bundleName, firstActivityObjectId, lastActivityObjectId, Duration.between(start, finish).toMillis());
		taskLog.trace("{}getActivityDataForBundle ({} - {}) from DB: {} ms", bundleName, firstActivityObjectId, lastActivityObjectId, Duration.between(start, finish).toMillis());
		return result;
	}

	/**
	 * A range alone is not enough for a definition-filtered batch. For example, batch ids 10, 15
	 * and 40 of one definition give the range 10..40, which also covers activities 11..14 of other
	 * definitions. The joins to process and definition filter those out. Because the WHERE tests
	 * pd columns, rows whose chain does not reach a definition are excluded despite the LEFT
	 * JOINs.
	 */
	public List<ActivityDataMeta> getActivityDataForDefinitionBundle(String packageId, String processDefId, Long firstActivityObjectId, Long lastActivityObjectId, String objectIdColumn, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT ad.variabledefinitionid as variableDefinitionId, ad.variablevaluevchar as variableValueVChar, "
					 + "ad.variablevaluedbl as variableValueDbl, ad.variablevaluelong as variableValueLong, ad.variablevaluedate as variableValueDate, "
					 + "ad.variablevaluebool as variableValueBool, ad.variablevalue as variableValue, ad.activity as activity "
					 + "FROM activitydata ad "
					 + "LEFT JOIN activities a on ad.activity = a." + objectIdColumn + " "
					 + "LEFT JOIN processes p on a.process = p." + objectIdColumn + " "
					 + "LEFT JOIN processdefinitions pd on p.processdefinition = pd." + objectIdColumn + " "
					 + "WHERE ad.activity >= :firstActivityObjectId AND ad.activity <= :lastActivityObjectId "
					 + "AND pd.packageid = :packageId AND pd.processdefinitionid = :processDefId";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("firstActivityObjectId", firstActivityObjectId);
		sqlQuery.setLong("lastActivityObjectId", lastActivityObjectId);
		sqlQuery.setString("packageId", packageId);
		sqlQuery.setString("processDefId", processDefId);
		addWorkflowDataMetaScalars(sqlQuery);
		addActivityDataMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityDataMeta.class));
		
		List<ActivityDataMeta> result = sqlQuery.list();

		Instant finish = Instant.now();
		log.trace("{}getActivityDataForDefinitionBundle ({}, {}, {} - {}) from DB: {} ms", bundleName, packageId, processDefId, firstActivityObjectId, lastActivityObjectId, 
				Duration.between(start, finish).toMillis());
		taskLog.trace("{}getActivityDataForDefinitionBundle ({}, {}, {} - {}) from DB: {} ms", bundleName, packageId, processDefId, firstActivityObjectId, lastActivityObjectId, 
				Duration.between(start, finish).toMillis());
		return result;
	}
	
	/**
	 * Variable rows for the given string activity ids, found through the object-id join. activity
	 * in each row is the object id, not the string id.
	 */
	public List<ActivityDataMeta> getActivityDataForBundleByIds(List<String> activityIds, String objectIdColumn, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT ad.variabledefinitionid as variableDefinitionId, ad.variablevaluevchar as variableValueVChar, "
					 + "ad.variablevaluedbl as variableValueDbl, ad.variablevaluelong as variableValueLong, ad.variablevaluedate as variableValueDate, "
					 + "ad.variablevaluebool as variableValueBool, ad.variablevalue as variableValue, ad.activity as activity "
					 + "FROM activitydata ad "
					 + "LEFT JOIN activities a on ad.activity = a." + objectIdColumn + " "
					 + "WHERE a.id IN (:activityIds)";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("activityIds", activityIds);
		addWorkflowDataMetaScalars(sqlQuery);
		addActivityDataMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityDataMeta.class));
		
		List<ActivityDataMeta> result = sqlQuery.list();

		Instant finish = Instant.now();
		log.trace("{}getActivityDataForBundleByIds from DB: {} ms", bundleName,	Duration.between(start, finish).toMillis());
		taskLog.trace("{}getActivityDataForBundleByIds from DB: {} ms", bundleName,	Duration.between(start, finish).toMillis());
		return result;
	}
	
	/**
	 * Deadline rows of all activities whose object id lies in the inclusive range. An activity can
	 * contribute several rows, or none.
	 */
	public List<ActivityDeadlineMeta> getDeadlineMetaForBundle(Long firstActivityObjectId, Long lastActivityObjectId, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT d.activity as activity, d.exceptionname as exceptionName, d.timelimit as timeLimit "
					 + "FROM deadlines d "
					 + "WHERE d.activity >= :firstActivityObjectId AND d.activity <= :lastActivityObjectId ";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("firstActivityObjectId", firstActivityObjectId);
		sqlQuery.setLong("lastActivityObjectId", lastActivityObjectId);
		// Only three scalars are declared, matching the three aliases selected above.
		addDeadlineMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityDeadlineMeta.class));
		
		List<ActivityDeadlineMeta> result = sqlQuery.list();

		Instant finish = Instant.now();
		log.trace(bundleName + "getDeadlineMetaForBundle from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getDeadlineMetaForBundle from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return result;
	}

	/**
	 * Deadlines for the given string activity ids, found through a join on the object id column.
	 * The WHERE on a.id keeps only rows that reached an activity.
	 */
	public List<ActivityDeadlineMeta> getDeadlineMetaForBundleByIds(List<String> activityIds, String objectIdColumn, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT d.activity as activity, d.exceptionname as exceptionName, d.timelimit as timeLimit "
				+ "FROM deadlines d "
				+ "LEFT JOIN activities a on d.activity = a." + objectIdColumn + " "
				+ "WHERE a.id IN (:activityIds)";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("activityIds", activityIds);
		addDeadlineMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityDeadlineMeta.class));
		
		List<ActivityDeadlineMeta> result = sqlQuery.list();
		
		Instant finish = Instant.now();
		log.trace(bundleName + "getDeadlineMetaForBundleByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getDeadlineMetaForBundleByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return result;
	}
	
	/**
	 * Assignment rows for the inclusive activity object id range. An activity may appear once per
	 * assigned resource.
	 */
	public List<ActivityAssignmentMeta> getAssignmentMetaForBundle(Long firstActivityObjectId, Long lastActivityObjectId, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT at.activity as activity, at.resourceid as resourceId "
					 + "FROM assignmentstable at "
					 + "WHERE at.activity >= :firstActivityObjectId AND at.activity <= :lastActivityObjectId ";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("firstActivityObjectId", firstActivityObjectId);
		sqlQuery.setLong("lastActivityObjectId", lastActivityObjectId);
		addAssignmentMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityAssignmentMeta.class));
		
		List<ActivityAssignmentMeta> result = sqlQuery.list();

		Instant finish = Instant.now();
		log.trace(bundleName + "getAssignmentMetaForBundle from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getAssignmentMetaForBundle from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return result;
	}

	/**
	 * Assignments for the given string activity ids via the object-id join. activity in each row
	 * still holds the object id.
	 */
	public List<ActivityAssignmentMeta> getAssignmentMetaForBundleByIds(List<String> activityIds, String objectIdColumn, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT at.activity as activity, at.resourceid as resourceId "
				+ "FROM assignmentstable at "
				+ "LEFT JOIN activities a on at.activity = a." + objectIdColumn + " "
				+ "WHERE a.id IN (:activityIds)";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("activityIds", activityIds);
		addAssignmentMetaScalars(sqlQuery);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(ActivityAssignmentMeta.class));
		
		List<ActivityAssignmentMeta> result = sqlQuery.list();
		
		Instant finish = Instant.now();
		log.trace(bundleName + "getAssignmentMetaForBundleByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getAssignmentMetaForBundleByIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return result;
	}
	
	/**
	 * Adds two counts and doubles the sum: distinct activity definition ids, and distinct (process
	 * definition id, activity definition id) pairs found through the process joins. With 5
	 * activity definitions in 7 pairs, the result is 5*2 + 7*2 = 24. The column name comes from
	 * NativeDatabase here, not from a parameter.
	 */
	public Long getMinimumShardsParameterValue() {
		// Lowercased so that the joins name the column the same way as the lowercase table and
		// column names used throughout.
		String objectIdColumn = StringUtils.lowerCase(NativeDatabase.getSharkObjectIdColumnName());
		String query = "select sum(shards * 2) as minShards from "
					 + "(select count(distinct activitydefinitionid) as shards from activities "
					 + "UNION ALL select count(*) from (select pd.processdefinitionid, a.activitydefinitionid from activities a "
					 + "join processes p on a.process = p." + objectIdColumn + " "
					 + "join processdefinitions pd on p.processdefinition = pd." + objectIdColumn + " "
					 + "group by pd.processdefinitionid, a.activitydefinitionid) tmp) tmp2";
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		// The scalar fixes the result type as Long whatever numeric type the driver returns, so
		// the cast in the return succeeds.
		sqlQuery.addScalar("minShards", StandardBasicTypes.LONG);
		sqlQuery.setReadOnly(true);
		
		return (Long)sqlQuery.uniqueResult();
	}
	
	/**
	 * Object ids of every activity of one process, most recent last state time first. With a
	 * single scalar, list() yields plain Long values rather than arrays.
	 */
	public List<Long> getPreviousActivitiesObjectIds(Long processObjectId, String objectIdColumn, String bundleName) {
		Instant start = Instant.now();
		String query = "SELECT a." + objectIdColumn + " as objectId FROM activities a WHERE a.process = :processObjectId ORDER BY a.laststatetime DESC";
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("processObjectId", processObjectId);
		sqlQuery.addScalar("objectId", StandardBasicTypes.LONG);
		
		List<Long> result = sqlQuery.list();
		
		Instant finish = Instant.now();
		log.trace(bundleName + "getPreviousActivitiesIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		taskLog.trace(bundleName + "getPreviousActivitiesIds from DB: " + Duration.between(start, finish).toMillis() + "ms");
		return result;
	}
	
	/**
	 * String ids of the same activities, in the same newest-first order as
	 * getPreviousActivitiesObjectIds.
	 */
	public List<String> getPreviousActivitiesIds(Long processObjectId) {
		String query = "SELECT a.id as activityId FROM activities a WHERE a.process = :processObjectId ORDER BY a.laststatetime DESC";
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("processObjectId", processObjectId);
		sqlQuery.addScalar("activityId", StandardBasicTypes.STRING);
		
		return sqlQuery.list();
	}
	
	/**
	 * Returns the subset of the given string process ids that still exist. An empty list returns
	 * at once without building a query with an empty IN list. Duplicate ids in the input collapse
	 * in the returned set.
	 */
	public Set<String> findExistingProcessIds(List<String> processIds) {
		if (processIds.isEmpty()) {
			return Collections.emptySet();
		}
		
		String query = "SELECT p.id as processId FROM processes p WHERE p.id IN (:processIds)";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("processIds", processIds);
		sqlQuery.addScalar("processId", StandardBasicTypes.STRING);
		
		return new HashSet<>(sqlQuery.list());
	}
	
	/**
	 * Same existence check as findExistingProcessIds, for activity string ids. An empty input
	 * returns an empty set without a query.
	 */
	public Set<String> findExistingActivityIds(List<String> activityIds) {
		if (activityIds.isEmpty()) {
			return Collections.emptySet();
		}
		
		String query = "SELECT a.id as activityId FROM activities a WHERE a.id IN (:activityIds)";
		
		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setParameterList("activityIds", activityIds);
		sqlQuery.addScalar("activityId", StandardBasicTypes.STRING);
		
		return new HashSet<>(sqlQuery.list());
	}
	
	/**
	 * Scalar declarations for the ProcessMeta select. Each name must equal a SELECT alias in
	 * getProcessMetas and getProcessMetasByIds; a missing alias makes Hibernate fail when reading
	 * results.
	 */
	private void addProcessMetaScalars(SQLQuery sqlQuery) {
		sqlQuery.addScalar("objectId", StandardBasicTypes.LONG);
		sqlQuery.addScalar("processId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("packageId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("processDefinitionId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("processDefinitionVersion", StandardBasicTypes.STRING);
		sqlQuery.addScalar("processState", StandardBasicTypes.STRING);
		sqlQuery.addScalar("createdTime", StandardBasicTypes.LONG);
		sqlQuery.addScalar("startedTime", StandardBasicTypes.LONG);
		sqlQuery.addScalar("lastStateTime", StandardBasicTypes.LONG);
		sqlQuery.addScalar("limitTime", StandardBasicTypes.LONG);
		sqlQuery.addScalar("resourceRequesterId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("objectVersion", StandardBasicTypes.INTEGER);
		sqlQuery.addScalar("name", StandardBasicTypes.STRING);
		sqlQuery.addScalar("description", StandardBasicTypes.STRING);
	}
	
	/**
	 * Scalars shared by process and activity variable rows. Each value column has its own type
	 * here, and the boolean column is read as text.
	 */
	private void addWorkflowDataMetaScalars(SQLQuery sqlQuery) {
		sqlQuery.addScalar("variableDefinitionId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("variableValueVChar", StandardBasicTypes.STRING);
		sqlQuery.addScalar("variableValueDbl", StandardBasicTypes.DOUBLE);
		sqlQuery.addScalar("variableValueLong", StandardBasicTypes.LONG);
		sqlQuery.addScalar("variableValueDate", StandardBasicTypes.TIMESTAMP);
		sqlQuery.addScalar("variableValueBool", StandardBasicTypes.STRING);
		sqlQuery.addScalar("variableValue", StandardBasicTypes.BINARY);
	}
	
	/**
	 * Adds the owning process object id, the only column process data has beyond the shared
	 * variable scalars.
	 */
	private void addProcessDataMetaScalars(SQLQuery sqlQuery) {
		sqlQuery.addScalar("process", StandardBasicTypes.LONG);
	}
	
	/**
	 * Adds the owning activity object id, the only column activity data has beyond the shared
	 * variable scalars.
	 */
	private void addActivityDataMetaScalars(SQLQuery sqlQuery) {
		sqlQuery.addScalar("activity", StandardBasicTypes.LONG);
	}
	
	/**
	 * Scalar declarations for the three ActivityMeta selects; all three must keep these thirteen
	 * aliases.
	 */
	private void addActivityMetaScalars(SQLQuery sqlQuery) {
		sqlQuery.addScalar("objectId", StandardBasicTypes.LONG);
		sqlQuery.addScalar("process", StandardBasicTypes.LONG);
		sqlQuery.addScalar("processId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("activityId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("activityDefinitionId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("activityState", StandardBasicTypes.STRING);
		sqlQuery.addScalar("resourceId", StandardBasicTypes.STRING);
		sqlQuery.addScalar("activatedTime", StandardBasicTypes.LONG);
		sqlQuery.addScalar("lastStateTime", StandardBasicTypes.LONG);
		sqlQuery.addScalar("objectVersion", StandardBasicTypes.INTEGER);
		sqlQuery.addScalar("performer", StandardBasicTypes.STRING);
		sqlQuery.addScalar("name", StandardBasicTypes.STRING);
		sqlQuery.addScalar("description", StandardBasicTypes.STRING);
	}
	
	/**
	 * Used by both deadline queries; timeLimit is read as a long.
	 */
	private void addDeadlineMetaScalars(SQLQuery sqlQuery) {
		sqlQuery.addScalar("activity", StandardBasicTypes.LONG);
		sqlQuery.addScalar("exceptionName", StandardBasicTypes.STRING);
		sqlQuery.addScalar("timeLimit", StandardBasicTypes.LONG);
	}
	
	/**
	 * Used by both assignment queries; the names must match the at.activity and at.resourceid
	 * aliases.
	 */
	private void addAssignmentMetaScalars(SQLQuery sqlQuery) {
		sqlQuery.addScalar("activity", StandardBasicTypes.LONG);
		sqlQuery.addScalar("resourceId", StandardBasicTypes.STRING);
	}
}
