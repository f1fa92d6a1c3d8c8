/*
 * Looks up archived files (WfFile) and their versions through Hibernate criteria, and through
 * native SQL for index searches and document-class id lookups. Index searches build one SQL string
 * in buildIdxQuery, which serves either for a page of files or, with count set, for the total;
 * findByIndexesCounted pairs the two. Process and activity lookups share one pattern: join the
 * file's activityDocuments to the process or activity, keep only rows whose version's file equals
 * its newestFile, then order with a FileSorter. The count methods reuse that filter as a distinct
 * id subquery, and the two docclass-id lookups split large id sets into batches sized by the
 * database's IN-clause limit.
 */
package com.valdador.pwfl.archive;

import com.google.common.collect.Lists;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.util.FileSorter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.sql.JoinType;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("fileFinder")
@Transactional
@Provides(FileFinder.class)
public class FileFinderImpl extends BaseFinderImpl<WfFile, Long, WfFileDao> implements FileFinder {

	private static Logger log = Logger.getLogger(FileService.class);

	/**
	 * Document class service; buildIdxQuery loads the class together with its "indexes" to learn
	 * each index's type.
	 */
	@Autowired
	private DocumentClassService dcs;
	/**
	 * DAO for WfFileVersion rows, used by the version lookups instead of the file DAO.
	 */
	@Autowired
	private WfFileVersionDao fvDao;
	@Autowired
	private ActivityFinder activityFinder;
	/**
	 * Creates the native SQL queries for index searches and docclass-id lookups.
	 */
	@Autowired
	private QueryExecutor qe;

	/**
	 * Stores the injected file DAO in the inherited dao field, which findByGuid queries directly.
	 */
	@Autowired
	public void setDao(WfFileDao dao) {
		this.dao = dao;
	}

	@Override
	public List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId) {
		return findByIndexes(indexes, docClassId, null, null);
	}

	/**
	 * Runs two queries with the same filter: one page bounded by start and limit, and one count
	 * over all matches, so the total does not depend on paging.
	 */
	public CountedResult<WfFile> findByIndexesCounted(Map<Long, Object> indexes, Long docClassId, Integer start, Integer limit) {
		List<WfFile> files = findByIndexes(indexes, docClassId, start, limit);
		Long total = countByIndexes(indexes, docClassId);
		return new CountedResult<WfFile>(total, files);
	}

	@SuppressWarnings("unchecked")
	public List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId, Integer start, Integer limit) {
		SQLQuery sql = buildIdxQuery(indexes, docClassId, start, limit, false);
		return (List<WfFile>) sql.list();
	}

	/**
	 * Builds a native query that joins pm_files to the per-class index table, whose name is
	 * "pm_idx000" followed by the class id, so class 5 reads pm_idx0005. With count set it selects
	 * count(*) as a Long scalar and skips ordering and paging. Otherwise it maps rows to WfFile,
	 * ordered by pm_files.id so that pages stay stable.
	 */
	private SQLQuery buildIdxQuery(Map<Long, Object> indexes, Long docClassId, Integer start, Integer limit, boolean count) {

		// A null map means no index filters, which yields all files of the class.
		if (indexes == null)
			indexes = new HashMap<Long, Object>();
		DocumentClass dc = dcs.get(docClassId, "indexes");
		Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
		// The WHERE text is built from the full map, including entries with null values, using the
		// index types of the document class.
		String where = DocumentIndexQueryUtils.buildIdxWhereQuery(indexes, indexTypes);

		StringBuilder sb = new StringBuilder("select ");
		if (count)
			sb.append("count(*) as count ");
		else
			sb.append("* ");
		sb.append("from pm_files join pm_idx000");
		sb.append(docClassId);
		sb.append(" idx on idx.fileid=pm_files.id ");

		// A blank where string leaves the query unfiltered.
		if (StringUtils.isNotBlank(where)) {
			sb.append("where ");
			sb.append(where);
		}
		if (!count)
			sb.append(" order by pm_files.id");

		String query = sb.toString();

		log.info(query);
		SQLQuery sql = qe.createSQLQuery(query);

		if (!count) {
			if (start != null)
				sql.setFirstResult(start);
			if (limit != null)
				sql.setMaxResults(limit);

			sql.addEntity(WfFile.class);
		} else
			sql.addScalar("count", StandardBasicTypes.LONG);

		// Only the non-null entries are bound as parameters.
		DocumentIndexQueryUtils.setIdxParams(sql, removeNullIndexes(indexes), indexTypes);
		return sql;
	}

	/**
	 * Copies the map without its null values, e.g. {1="a", 2=null} becomes {1="a"}; the input map
	 * is left unchanged.
	 */
	private Map<Long, Object> removeNullIndexes(Map<Long, Object> indexes) {
		Map<Long, Object> result = new HashMap<Long, Object>();
		for (Long idx : indexes.keySet()) {
			Object value = indexes.get(idx);
			if (value != null)
				result.put(idx, value);
		}
		return result;
	}

	/**
	 * Unboxes the single count row to a primitive long.
	 */
	private long countByIndexes(Map<Long, Object> indexes, Long docClassId) {
		SQLQuery sql = buildIdxQuery(indexes, docClassId, null, null, true);
		return (Long) sql.uniqueResult();
	}

	/**
	 * Pages through files whose document class has the given name, using the base class's
	 * counted-result helper.
	 */
	public CountedResult<WfFile> findByDocumentClassName(String documentClassName, Integer start, Integer limit) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.createAlias("documentClass", "documentClass");
		dc.add(Restrictions.eq("documentClass.name", documentClassName));
		return getCountedResult(dc, null, start, limit);
	}

	@Override
	public WfFileVersion getVersionForFile(Long fileId) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFileVersion.class);
		dc.add(Restrictions.eq("file.id", fileId));
		List<WfFileVersion> l = fvDao.findByCriteria(dc);
		if (l.isEmpty())
			return null;
		return l.get(0);
	}

	@Override
	public WfFileVersion getFileVersion(Long id) {
		return fvDao.get(id);
	}

	@Override
	public List<WfFile> getDocumentsFromProcess(String processId, String... joins) {
		return getDocumentsFromProcess(processId, null, joins);
	}

	/**
	 * Shared query for documents attached to the process itself, meaning the activityDocuments
	 * link must have no activity. A null docClassName skips the class filter. DISTINCT_ROOT_ENTITY
	 * folds a file that appears once per matching link row back into a single entry.
	 */
	private List<WfFile> getDocumentsFromProcessAndClass(String processId, FileSorter sorter, String docClassName, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);

		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		buildOrder(dc, sorter);

		dc.createAlias("activityDocuments", "activityDocuments");
		dc.createAlias("activityDocuments.process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		dc.add(Restrictions.isNull("activityDocuments.activity"));

		// These left joins plus the equality keep only files whose version's file is its
		// newestFile. A file without a version row compares null with null, which SQL never treats
		// as equal, so such a file is dropped.
		dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.file", "version.file", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.newestFile", "version.newestFile", JoinType.LEFT_OUTER_JOIN);
		dc.add(Restrictions.eqProperty("version.file.id", "version.newestFile.id"));

		// Each named association is fetched in the same SQL join, so callers can use it after the
		// query.
		for (String join : joins)
			dc.setFetchMode(join, FetchMode.JOIN);

		if (docClassName != null) {
			dc.createAlias("documentClass", "documentClass", JoinType.LEFT_OUTER_JOIN);
			dc.add(Restrictions.eq("documentClass.name", docClassName));
		}

		return findByCriteria(dc);
	}

	/**
	 * Both arguments are required here, unlike getDocumentsFromProcess, which passes a null class
	 * to skip that filter.
	 */
	public List<WfFile> getDocumentsFromProcessAndClass(String processId, String docClassName, String... joins) {
		Assert.notNull(processId, "[Assertion failed] - this argument is required; it must not be null");
		Assert.notNull(docClassName, "[Assertion failed] - this argument is required; it must not be null");
		return getDocumentsFromProcessAndClass(processId, null, docClassName, joins);
	}

	public List<WfFile> getDocumentsFromProcess(String processId, FileSorter sorter, String... joins) {
		return getDocumentsFromProcessAndClass(processId, sorter, null, joins);
	}

	/**
	 * Returns documents linked to the process through activities whose state name starts with
	 * "open". Only newest versions are kept, with duplicates removed.
	 */
	public List<WfFile> getDocumentsFromOpenedActivities(String processId, FileSorter sorter, String... joins) {

		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);

		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		buildOrder(dc, sorter);

		dc.createAlias("activityDocuments", "activityDocuments");
		dc.createAlias("activityDocuments.process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		dc.createAlias("activityDocuments.activity", "activity");
		dc.createAlias("activityDocuments.activity.activityState", "activityState");
		dc.add(Restrictions.like("activityState.name", "open%"));

		dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.file", "version.file", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.newestFile", "version.newestFile", JoinType.LEFT_OUTER_JOIN);
		dc.add(Restrictions.eqProperty("version.file.id", "version.newestFile.id"));
		for (String join : joins)
			dc.setFetchMode(join, FetchMode.JOIN);

		return findByCriteria(dc);
	}

	@Override
	public List<WfFile> getDocumentsFromOpenedActivities(String processId, String... joins) {
		return getDocumentsFromOpenedActivities(processId, null, joins);
	}

	/**
	 * A null sorter sorts descending by the default sorter's property. The attach-to-process-date
	 * sorter sorts ascending and breaks ties by activityDocuments.id. Any other sorter sorts
	 * descending by its property.
	 */
	private void buildOrder(DetachedCriteria dc, FileSorter sorter) {
		if (sorter == null)
			dc.addOrder(Order.desc(FileSorter.DEFAULT_FILE_SORTER.getValue()));
		else if (sorter == FileSorter.ATTACH_TO_PROCESS_DATE_SORTER) {
			dc.addOrder(Order.asc(sorter.getValue()));
			dc.addOrder(Order.asc("activityDocuments.id"));
		} else
			dc.addOrder(Order.desc(sorter.getValue()));
	}

	@Override
	public List<WfFile> getDocumentsFromActivity(String processId, String activityId, String... joins) {
		return getDocumentsFromActivity(processId, activityId, null, joins);
	}

	/**
	 * Returns documents linked to one activity of the process, newest versions only. The ordering
	 * repeats buildOrder, except that the ascending date sort breaks ties by version.file.id
	 * rather than activityDocuments.id.
	 */
	public List<WfFile> getDocumentsFromActivity(String processId, String activityId, FileSorter sorter, String... joins) {

		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);

		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		dc.createAlias("activityDocuments", "activityDocuments");
		dc.createAlias("activityDocuments.process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		dc.createAlias("activityDocuments.activity", "activity");
		dc.add(Restrictions.eq("activity.activityId", activityId));

		dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.file", "version.file", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.newestFile", "version.newestFile", JoinType.LEFT_OUTER_JOIN);
		dc.add(Restrictions.eqProperty("version.file.id", "version.newestFile.id"));

		for (String join : joins)
			dc.setFetchMode(join, FetchMode.JOIN);

		if (sorter == null)
			dc.addOrder(Order.desc(FileSorter.DEFAULT_FILE_SORTER.getValue()));
		else if (sorter == FileSorter.ATTACH_TO_PROCESS_DATE_SORTER) {
			dc.addOrder(Order.asc(sorter.getValue()));
			dc.addOrder(Order.asc("version.file.id"));
		} else
			dc.addOrder(Order.desc(sorter.getValue()));

		return findByCriteria(dc);
	}

	@Override
	public List<WfFileVersion> getAllVersionsForFile(Long fileId) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFileVersion.class);
		dc.add(Restrictions.eq("file.id", fileId));

		List<WfFileVersion> filesVersions = fvDao.findByCriteria(dc, 0, 1);

		if (filesVersions.size() > 0) {
			DetachedCriteria dcV = DetachedCriteria.forClass(WfFileVersion.class);
			dcV.add(Restrictions.eq("newestFile.id", filesVersions.get(0).getNewestFile().getId()));
			return fvDao.findByCriteria(dcV);
		} else {
			return new ArrayList<WfFileVersion>();
		}

	}

	/**
	 * Long.valueOf parses documentClassId, so a non-numeric string throws NumberFormatException.
	 * Returns all matching files with no paging.
	 */
	public List<WfFile> getAllDocumentsFromDocumentClass(String documentClassId) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.add(Restrictions.eq("documentClass.id", Long.valueOf(documentClassId)));
		return findByCriteria(dc);
	}

	/**
	 * Ordering by id ascending keeps offset and limit pages consistent.
	 */
	@Override
	public List<WfFile> getDocumentsFromDocumentClass(String documentClassId, Integer offset, Integer limit) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.add(Restrictions.eq("documentClass.id", Long.valueOf(documentClassId)));
		dc.addOrder(Order.asc("id"));
		return findByCriteria(dc, offset, limit);
	}

	@Override
	public List<WfFile> getDocumentsWithoutGuidFromDocumentClass(long documentClassId, @Nullable Integer limit) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.add(Restrictions.eq("documentClass.id", documentClassId));
		dc.add(Restrictions.isNull("guid"));
		return findByCriteria(dc, null, limit);
	}

	/**
	 * Counts files whose id is IN a distinct subquery, so a file linked to the process by several
	 * rows is counted once.
	 */
	@Override
	public Long getDocumentsFromProcessCount(String processId) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(WfFile.class);
		detachedCriteria.add(Subqueries.propertyIn("id", createDistinctSubquery(processId, null)));
		return count(detachedCriteria);
	}

	@Override
	public Long getDocumentsFromActivityCount(String processId, String activityId) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(WfFile.class);
		detachedCriteria.add(Subqueries.propertyIn("id", createDistinctSubquery(processId, activityId)));
		return count(detachedCriteria);
	}

	/**
	 * Projects distinct file ids using the same filters as the list queries. A null activityId
	 * restricts to process-level links with no activity; otherwise it restricts to links to that
	 * activity. Only newest versions are kept.
	 */
	private DetachedCriteria createDistinctSubquery(String processId, String activityId) {

		DetachedCriteria subquery = DetachedCriteria.forClass(WfFile.class, "file");
		subquery.setProjection(Projections.distinct(Projections.property("file.id")));

		subquery.createAlias("file.activityDocuments", "activityDocuments");
		subquery.createAlias("activityDocuments.process", "process");
		subquery.add(Restrictions.eq("process.processId", processId));

		if (activityId != null) {
			subquery.createAlias("activityDocuments.activity", "activity", JoinType.LEFT_OUTER_JOIN);
			subquery.add(Restrictions.eq("activity.activityId", activityId));
		} else {
			subquery.add(Restrictions.isNull("activityDocuments.activity"));
		}

		subquery.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
		subquery.createAlias("version.file", "version.file", JoinType.LEFT_OUTER_JOIN);
		subquery.createAlias("version.newestFile", "version.newestFile", JoinType.LEFT_OUTER_JOIN);
		subquery.add(Restrictions.eqProperty("version.file.id", "version.newestFile.id"));
		return subquery;
	}

	/**
	 * A null guid returns null without querying; otherwise the result is the first matching file,
	 * or null.
	 */
	public WfFile findByGuid(UUID guid) {

		if (guid == null)
			return null;

		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.add(Restrictions.eq("guid", guid));
		dc.createAlias("documentClass", "documentClass", JoinType.LEFT_OUTER_JOIN);
		List<WfFile> files = dao.findByCriteria(dc);
		return files.isEmpty() ? null : files.get(0);
	}

	/**
	 * Returns the distinct document class ids of files attached to the given processes at process
	 * level (activity IS NULL). An empty set returns an empty result without querying. Ids are
	 * split into batches no larger than the database's maximum IN-clause parameter count: 2500 ids
	 * with a limit of 1000 run three queries of 1000, 1000 and 500, and the result set merges
	 * duplicates across batches.
	 */
	public Set<Long> getDistinctDocClassIdsForProcesses(Set<String> processIds) {
		if (processIds.isEmpty()) {
			return new HashSet<>();
		}

		// For large collections of processes, split lookup into multiple, smaller batches
		Set<Long> result = new HashSet<>();
		for (List<String> processIdsPartition : Lists.partition(
				new ArrayList<>(processIds),
				NativeDatabase.getImplementation().getMaxNumberOfInClauseParameters()
		)) {
			// The join column name on processes comes from NativeDatabase, so the SQL text depends
			// on the database in use; the ids are bound as a parameter list.
			SQLQuery query = qe.createSQLQuery("SELECT DISTINCT f.docclassid FROM pm_files f"
					+ " JOIN pm_activity_document ad ON ad.fileid = f.id"
					+ " JOIN processes p ON p." + NativeDatabase.getSharkObjectIdColumnName() + " = ad.process"
					+ " WHERE p.id IN (:processIds)"
					+ " AND ad.activity IS NULL");
			query.addScalar("docclassid", StandardBasicTypes.LONG);
			query.setParameterList("processIds", processIdsPartition);
			result.addAll(query.list());
		}
		return result;
	}

	/**
	 * Uses the same batching as the process lookup, but matches files linked to the given
	 * activities and has no activity IS NULL filter.
	 */
	public Set<Long> getDistinctDocClassIdsForActivities(Set<String> activityIds) {
		if (activityIds.isEmpty()) {
			return new HashSet<>();
		}

		// For large collections of activities, split lookup into multiple, smaller batches
		Set<Long> result = new HashSet<>();
		for (List<String> activityIdsPartition : Lists.partition(
				new ArrayList<>(activityIds),
				NativeDatabase.getImplementation().getMaxNumberOfInClauseParameters()
		)) {
			SQLQuery query = qe.createSQLQuery("SELECT DISTINCT f.docclassid FROM pm_files f"
					+ " JOIN pm_activity_document ad ON ad.fileid = f.id"
					+ " JOIN activities a ON a." + NativeDatabase.getSharkObjectIdColumnName() + " = ad.activity"
					+ " WHERE a.id IN (:activityIds)");
			query.addScalar("docclassid", StandardBasicTypes.LONG);
			query.setParameterList("activityIds", activityIdsPartition);
			result.addAll(query.list());
		}
		return result;
	}

}
