/*
 * Finds archived documents by querying a per-class index table with native SQL and turning each
 * row into a WfDocument. Every search builds a select over pm_idx000 plus the class id, joined to
 * pm_files and optionally pm_docclasses. It hands that select to an SQLBuilder together with
 * filters, sorters and one scalar per index column, and runs it through QueryExecutor; counted
 * variants then reuse the same builder for a count query. User-scoped searches add a raw SQL
 * permission filter and then follow the same path. Process and activity lookups first get files
 * from FileFinder and then look up each file's document row one by one.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.archive.search.SimpleIndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.RawSQLFilter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLQueryBuilder;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("documentFinder")
@Primary
@Transactional
@Slf4j
public class DocumentFinderImpl implements DocumentFinder {

	@Autowired
	private QueryExecutor queryExecutor;
	@Autowired
	private DocumentClassIndexFinder documentClassIndexFinder;
	@Autowired
	private DocumentClassService documentClassService;
	@Autowired
	private FileFinder fileFinder;
	@Autowired
	private ActivityFinder activityFinder;

	@Override
	public WfDocument getDocument(Long documentId, Long documentClassId) {
		// Matches the row whose document id column equals documentId in that class's index table;
		// returns null when none matches.
		return findByColumn(SimpleIndexFilter.DOCUMENTID_COLUMN, documentId,
				documentClassId);
	}

	@Override
	public WfDocument findByFileId(Long fileId, Long documentClassId) {
		return findByColumn(SimpleIndexFilter.FILEID_COLUMN, fileId,
				documentClassId);
	}

	/**
	 * Wraps one equality filter on the given column and returns the first matching document or
	 * null; joins are passed through so the file's class can be loaded in the same query.
	 */
	private WfDocument findByColumn(Long column, Object value,
			Long documentClassId, String... joins) {
		SimpleIndexFilter sif = new SimpleIndexFilter(column, value);
		List<IndexFilter> filters = new ArrayList<IndexFilter>();
		filters.add(sif);
		return findOneByIndexes(documentClassId, filters, joins);
	}

	/**
	 * Private overload used when converting files, so the caller's joins reach the query.
	 */
	private WfDocument findByFileId(Long fileId, Long documentClassId,
			String... joins) {
		return findByColumn(SimpleIndexFilter.FILEID_COLUMN, fileId,
				documentClassId, joins);
	}

	/**
	 * Always joins pm_files as filetab, since every result maps that alias to WfFile;
	 * pm_docclasses is left-joined as dc only when the documentClass join is asked for, which must
	 * agree with the {dc.*} select and the addJoin in findResults.
	 */
	private void buildJoins(StringBuilder query, String... joins) {
		query.append("join pm_files filetab on filetab.id=idx.fileid ");
		if (joinDocumentClass(joins)) {
			query.append("left join pm_docclasses dc on dc.id=filetab.docclassid ");
		}
	}

	/**
	 * The braces around dc.* and filetab.* are Hibernate native-query alias placeholders that
	 * findResults resolves with addEntity and addJoin; documentClassId is not used here.
	 */
	private void buildDocumentSelect(StringBuilder query, Long documentClassId,
			String... joins) {
		query.append("select idx.*,");
		if (joinDocumentClass(joins)) {
			query.append(" {dc.*}, ");
		}
		query.append(" {filetab.*} ");
	}

	/**
	 * The table name is the prefix plus the class id, e.g. class 12 gives pm_idx00012, so each
	 * document class has its own index table.
	 */
	private void buildDocumentFrom(StringBuilder query, Long documentClassId,
			String... joins) {
		query.append(" from pm_idx000");
		query.append(documentClassId);
		query.append(" idx ");
	}

	@Override
	public CountedResult<WfDocument> findByIndexes(Long documentClassId,
			Map<Long, Object> indexes, List<Sorter> sorters, Integer start,
			Integer limit, String... joins) {
		return findByIndexes(null, documentClassId, indexes, sorters, start, limit, joins);
	}
	
	@Override
	public CountedResult<WfDocument> findByIndexesForUser(String username,
			Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start,
			Integer limit, String... joins) {
		return findByIndexes(username, documentClassId, indexes, sorters, start, limit, joins);
	}

	/**
	 * Turns each map entry into an equality filter from index id to value, then takes the plain or
	 * the permission-checked path depending on whether a username was given.
	 */
	private CountedResult<WfDocument> findByIndexes(String username, Long documentClassId,
			Map<Long, Object> indexes, List<Sorter> sorters, Integer start,
			Integer limit, String... joins) {
		List<IndexFilter> filters = new ArrayList<IndexFilter>();
		Iterator<Long> it = indexes.keySet().iterator();
		while (it.hasNext()) {
			Long id = it.next();
			SimpleIndexFilter sif = new SimpleIndexFilter(id, indexes.get(id));
			filters.add(sif);
		}
		if (username == null) {
			return findByIndexes(documentClassId, filters, sorters, start, limit, joins);
		} else {
			return findByIndexesForUser(username, documentClassId, filters, sorters, start, limit, joins);
		}
	}

	/**
	 * Runs the page query and then a separate count query over the same filters, so the returned
	 * total covers all matches, not only the page between start and limit; the class's index
	 * definitions are loaded once and used both for scalars and by the transformer.
	 */
	@Override
	public CountedResult<WfDocument> findByIndexes(Long documentClassId,
			List<IndexFilter> indexFilters, List<Sorter> sorters,
			Integer start, Integer limit, String... joins) {
		StringBuilder query = buildQuery(documentClassId, joins);
		List<DocumentClassIndex> indexes = documentClassIndexFinder
				.findByDocumentClass(documentClassId);
		SQLBuilder builder = defineBuilder(query.toString(), documentClassId,
				indexFilters, indexes, sorters);
		List<WfDocument> list = findResults(builder, documentClassId, indexes,
				start, limit, joins);
		return findCountedResults(documentClassId, indexFilters, builder, list,
				joins);
	}
	
	@Override
	public CountedResult<WfDocument> findByIndexesForUser(String username,
			Long documentClassId, List<IndexFilter> indexFilters,
			List<Sorter> sorters, Integer start, Integer limit,
			String... joins) {
		// A blank username fails here, so the permission lookup below always runs for a real name.
		Assert.hasText(username, "Username must be not empty");
		// When the authorization lookup yields no condition, no extra filter is added and the
		// results equal the unscoped search.
		IndexFilter permissionFilter = getPermissionIndexFilterForDocument(username, documentClassId);
		List<IndexFilter> filters = resolveFilters(indexFilters, permissionFilter);
		return findByIndexes(documentClassId, filters, sorters, start, limit, joins);
	}
	
	/**
	 * Same permission handling as above but returns a plain list with no count query, using index
	 * definitions supplied by the caller instead of loading them.
	 */
	@Override
	public List<WfDocument> findByIndexesForUser(String username, Long documentClassId,
			List<DocumentClassIndex> documentClassIndices,
			List<IndexFilter> indexFilters, List<Sorter> sorters,
			Integer start, Integer limit, String... joins) {
		Assert.hasText(username, "Username must be not empty");
		IndexFilter permissionFilter = getPermissionIndexFilterForDocument(username, documentClassId);
		List<IndexFilter> filters = resolveFilters(indexFilters, permissionFilter);
		return findByIndexes(documentClassId, documentClassIndices, filters, sorters, start, limit, joins);
	}

	/**
	 * Builds a new list so the caller's filters are not modified; a null filter list becomes
	 * empty, and the permission filter, if any, is appended last.
	 */
	private List<IndexFilter> resolveFilters(
			List<IndexFilter> indexFilters, IndexFilter permissionFilter) {
		List<IndexFilter> filters = new LinkedList<>();
		if (indexFilters!=null) {
			filters.addAll(indexFilters);
		}
		if (permissionFilter!=null) {
			filters.add(permissionFilter);
		}
		return filters;
	}

	/**
	 * Skips the count query, so it costs one database round trip instead of two.
	 */
	@Override
	public List<WfDocument> findByIndexes(Long documentClassId,
			List<DocumentClassIndex> documentClassIndices,
			List<IndexFilter> indexFilters, List<Sorter> sorters,
			Integer start, Integer limit, String... joins) {
		StringBuilder query = buildQuery(documentClassId, joins);
		SQLBuilder builder = defineBuilder(query.toString(), documentClassId,
				indexFilters, documentClassIndices, sorters);
		return findResults(builder, documentClassId, documentClassIndices,
				start, limit, joins);
	}

	/**
	 * Combines the base select with sorters, filters and scalar types; the scalar list must cover
	 * every column the transformer reads.
	 */
	private SQLBuilder defineBuilder(String query, Long documentClassId,
			List<IndexFilter> indexFilters, List<DocumentClassIndex> indexes,
			List<Sorter> sorters) {
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery(query);
		builder.setSorters(sorters);
		setFilters(builder, indexFilters);
		addScalars(builder, indexes);
		return builder;
	}

	/**
	 * Declares the fixed id, expired and expiration columns, then one column per index named
	 * idx000 plus its id, e.g. index 7 becomes idx0007, typed by the index's IndexType.
	 */
	private void addScalars(SQLBuilder builder, List<DocumentClassIndex> indexes) {
		builder.addScalar("id", StandardBasicTypes.LONG);
		builder.addScalar("expired", StandardBasicTypes.INTEGER);
		builder.addScalar("expiretion_date", StandardBasicTypes.DATE);
		for (DocumentClassIndex idx : indexes) {
			builder.addScalar("idx000" + idx.getId(),
					DocumentIndexQueryUtils.getIndexType(idx.getType()));
		}
	}

	/**
	 * Iterates the list directly, so the filter list must not be null; resolveFilters guarantees
	 * that on the user-scoped path.
	 */
	private void setFilters(SQLBuilder builder, List<IndexFilter> indexFilters) {
		for (IndexFilter indexFilter : indexFilters) {
			builder.addFilter(indexFilter);
		}
	}

	/**
	 * Exact, case-sensitive match on documentClass; an empty joins array yields false.
	 */
	private boolean joinDocumentClass(String[] joins) {
		for (String join : joins) {
			if (join.equals("documentClass")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks for at most one row starting at 0 and returns it, or null when nothing matches; the
	 * count query still runs because this goes through the counted search.
	 */
	@Override
	public WfDocument findOneByIndexes(Long documentClassId,
			List<IndexFilter> indexFilter) {
		CountedResult<WfDocument> result = findByIndexes(documentClassId,
				indexFilter, null, 0, 1);
		if (result.getData().isEmpty()) {
			return null;
		} else {
			return result.getData().get(0);
		}
	}

	/**
	 * Same as the public variant but forwards joins to the query.
	 */
	private WfDocument findOneByIndexes(Long documentClassId,
			List<IndexFilter> indexFilter, String... joins) {
		CountedResult<WfDocument> result = findByIndexes(documentClassId,
				indexFilter, null, 0, 1, joins);
		if (result.getData().isEmpty()) {
			return null;
		} else {
			return result.getData().get(0);
		}
	}

	@Override
	public List<WfDocument> getDocumentsFromActivity(String processId,
			String activityId, String... joins) {
		List<WfFile> files = fileFinder.getDocumentsFromActivity(processId,
				activityId, joins);
		return convertFilesToDocuments(files, joins);
	}

	/**
	 * Issues one index-table lookup per file, each with its own count query, and leaves out files
	 * whose lookup finds no document row; output order follows the file list.
	 */
	protected List<WfDocument> convertFilesToDocuments(List<WfFile> files,
			String... joins) {
		List<WfDocument> documents = new ArrayList<WfDocument>();
		for (WfFile wfFile : files) {
			WfDocument doc = findByFileId(Long.valueOf(wfFile.getId()),
					wfFile.getDocumentClass().getId(), joins);
			if (doc != null) {
				documents.add(doc);
			}
		}
		return documents;
	}

	@Override
	public List<WfDocument> getDocumentsFromProcess(String processId,
			String... joins) {
		List<WfFile> files = fileFinder.getDocumentsFromProcess(processId,
				joins);
		return convertFilesToDocuments(files, joins);
	}

	@Override
	public List<WfDocument> getDocumentsFromProcessAndClass(String processId,
			String docClassName, String... joins) {
		// Always requests the documentClass join so each file's class is loaded with the row and
		// its name can be compared below; the name match is exact.
		List<WfDocument> documents = getDocumentsFromProcess(processId,
				"documentClass");
		return documents
				.stream()
				.filter(d -> d.getFile().getDocumentClass().getName()
						.equals(docClassName)).collect(Collectors.toList());
	}

	@Override
	public List<WfDocument> getDocumentsFromOpenedActivities(String processId,
			String... joins) {
		List<WfFile> files = fileFinder.getDocumentsFromOpenedActivities(
				processId, joins);
		return convertFilesToDocuments(files, joins);
	}

	@SuppressWarnings("unused")
	private List<WfDocument> getDocumentsFromLastActivity(String processId,
			String... joins) {
		Activity act = activityFinder.findLastActivity(processId);
		return getDocumentsFromActivity(processId, act.getActivityId(), joins);
	}

	@Override
	public List<WfDocument> findExpiredDocuments() {
		// Selects rows whose expiration date is before now and whose expired flag is 0, running
		// the same two filters against every document class's table and concatenating the results
		// with no start, limit or sorters.
		List<IndexFilter> filters = new ArrayList<IndexFilter>();
		SimpleIndexFilter sif = new SimpleIndexFilter(
				SimpleIndexFilter.EXPIRATION_DATE_COLUMN, new Date(),
				FilterOperator.LT);
		SimpleIndexFilter notExpired = new SimpleIndexFilter(
				SimpleIndexFilter.EXPIRED_COLUMN, 0, FilterOperator.EQ);
		filters.add(sif);
		filters.add(notExpired);
		List<WfDocument> expiredDocs = new ArrayList<>();
		List<DocumentClass> docClasses = documentClassService.getAll();
		for (DocumentClass documentClass : docClasses) {
			expiredDocs.addAll(findByIndexes(documentClass.getId(), filters,
					null, null, null).getData());
		}
		return expiredDocs;
	}

	@Override
	@Transactional
	public List<ProcessDocumentCount> getDocumentCountForProcesses(
			List<String> processIds) {
		// One FileFinder count call per process id; the result list keeps the input order.
		return processIds
				.stream()
				.map(processId -> new ProcessDocumentCount(processId,
						fileFinder.getDocumentsFromProcessCount(processId)))
				.collect(Collectors.toList());
	}

	@Override
	@Transactional
	public List<ActivityDocumentCount> getDocumentCountForActivities(
			List<ProcessActivity> activities) {
		// One FileFinder count call per process and activity pair, in input order.
		return activities
				.stream()
				.map(activity -> {
					String activityId = activity.activityId();
					String processId = activity.processId();
					return new ActivityDocumentCount(processId, activityId,
							fileFinder.getDocumentsFromActivityCount(processId,
									activityId));
				}).collect(Collectors.toList());
	}

	/**
	 * Writes select, from and joins in that order; filters and sorters are held by the SQLBuilder
	 * rather than written here.
	 */
	private StringBuilder buildQuery(Long documentClassId, String... joins) {
		StringBuilder query = new StringBuilder();
		buildDocumentSelect(query, documentClassId, joins);
		buildDocumentFrom(query, documentClassId, joins);
		buildJoins(query, joins);
		return query;
	}

	private List<WfDocument> findResults(SQLBuilder builder,
			Long documentClassId, List<DocumentClassIndex> indexes,
			Integer start, Integer limit, String... joins) {
		SQLQuery sql = queryExecutor.createSQLQuery(builder, start, limit);
		// filetab is registered as the WfFile entity so {filetab.*} maps to the file; dc is
		// attached to the file's documentClass only when that join was selected, matching the
		// select built earlier.
		sql.addEntity("filetab", WfFile.class);
		if (joinDocumentClass(joins)) {
			sql.addJoin("dc", "filetab.documentClass");
		}
		// Turns each result row into a WfDocument using the class's index definitions and id.
		sql.setResultTransformer(new WfDocumentTransformer(indexes,
				documentClassId));
		log.trace("Select query: {}", sql.getQueryString());
		List<WfDocument> documents = (List<WfDocument>) sql.list();
		// Sets the translated name of every index, fetching the translation
		// separately for each index of each document.
		for (WfDocument document : documents) {
			for (IndexInfo indexInfo : document.getIndexes()) {
				indexInfo.setTranslatedName(documentClassService
						.getDocumentClassIndexTranslation(indexInfo.getId(),
								TranslatedFieldType.NAME));
			}
		}
		return documents;
	}

	private CountedResult<WfDocument> findCountedResults(Long documentClassId,
			List<IndexFilter> indexFilters, SQLBuilder builder,
			List<WfDocument> list, String... joins) {
		// The count query repeats the page query's from and joins so the same aliases resolve in
		// the filter SQL, including permission conditions rewritten to filetab.
		StringBuilder countQuery = new StringBuilder("select count(*) as cnt ");
		buildDocumentFrom(countQuery, documentClassId, joins);
		buildJoins(countQuery, joins);

		// where is written only when filters exist, since buildWhere appends just the conditions;
		// a null or empty list gives an unfiltered count.
		if (indexFilters != null && !indexFilters.isEmpty()) {
			countQuery.append(" where ");
		}

		SQLQueryBuilder.buildWhere(countQuery, indexFilters);

		String count = countQuery.toString();
		log.trace("Count query: {}", count);
		// The count query is stored on the builder that already carries the filters, and
		// QueryExecutor runs it from there.
		builder.setCountQuery(count);
		Long total = queryExecutor.count(builder);
		return new CountedResult<WfDocument>(total, list);
	}

	/**
	 * Builds the permission filter for documents of the given class.
	 * 
	 * @return IndexFilter containing the protection condition, or null if
	 *         there is no condition or userName is blank
	 */
	private IndexFilter getPermissionIndexFilterForDocument(String userName,
			Long documentClassId) {
		IndexFilter permissionFilter = null;
		if (StringUtils.isNotBlank(userName)) {
			String permissionQueryPart = Authorization
					.GetDocClassConditionProtection("", userName,
							documentClassId.toString());

			if (StringUtils.isNotBlank(permissionQueryPart)) {
				// Drops the first five characters of the returned condition and renames pm_files
				// to filetab, the alias used in this finder's queries, before wrapping it as raw
				// SQL.
				permissionQueryPart = permissionQueryPart.substring(5).replace(
						"pm_files", "filetab");
				permissionFilter = new RawSQLFilter(permissionQueryPart);
			}
		}
		return permissionFilter;
	}

}
