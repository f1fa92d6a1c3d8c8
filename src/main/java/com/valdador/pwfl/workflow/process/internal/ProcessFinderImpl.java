/*
 * Finds processes by the values stored in a per-definition index table, joined to the processes
 * table, with native SQL built from string fragments and SQLBuilder filters. Public overloads all
 * end in one private findByIndexes, which picks plain or paged output. Paging runs in two stages:
 * a limited query picks a page of process ids, and those ids then become an IN filter on the full
 * row query. A count query with the original filters gives the total. Boolean filter values are
 * converted to the database's native form first, and other lookups use Hibernate criteria on
 * ProcessEntity or ActivityEntity.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.IndexType;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDao;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessIndex;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.exception.IndexTypeNotSupportedException;
import com.valdador.pwfl.workflow.process.search.IndexFilter;
import com.valdador.pwfl.workflow.process.search.SimpleIndexFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("processFinder")
@Transactional
@Provides(ProcessFinder.class)
public class ProcessFinderImpl extends BaseFinderImpl<Process, Long, ProcessDao> implements ProcessFinder {

	/**
	 * Each process definition has its own index table, named by this prefix plus the definition
	 * id, e.g. "pm_idx_" + "order" gives pm_idx_order, aliased idx in every query.
	 */
	private final String processIndexTablePrefix = "pm_idx_";

	private static final Logger log = LoggerFactory.getLogger(ProcessFinderImpl.class);

	@Autowired
	private QueryExecutor qe;

	@Autowired
	private ActivityFinder af;

	@Autowired
	private ProcessService ps;

	public ProcessFinderImpl() {
		// Tells the base finder which entity class its criteria queries target.
		this.type = ProcessEntity.class;
	}

	public List<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters, String... joins) {
		// With count false, the private method returns a plain List, so this cast holds.
		return (List<Process>) findByIndexes(processDefId, indexFilters, null, null, null, false, joins);
	}

	public List<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters, List<Sorter> sorters,
			String... joins) {
		return (List<Process>) findByIndexes(processDefId, indexFilters, sorters, null, null, false, joins);
	}

	public CountedResult<Process> findByIndexes(String processDefId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start,
			Integer limit, String... joins) {
		// With count true, the private method returns a CountedResult holding the page and the
		// total.
		return (CountedResult<Process>) findByIndexes(processDefId, indexFilters, sorters, start, limit, true, joins);
	}

	public List<Process> findByIndexes(String processDefId, Map<String, Object> indexes, String... joins) {
		// Each map entry becomes one SimpleIndexFilter keyed by the index column name.
		return (List<Process>) findByIndexes(processDefId, buildFilters(indexes), null, null, null, false, joins);
	}

	public List<Process> findByIndexes(String processDefId, Map<String, Object> indexes, List<Sorter> sorters, String... joins) {
		return (List<Process>) findByIndexes(processDefId, buildFilters(indexes), sorters, null, null, false, joins);
	}

	public CountedResult<Process> findByIndexes(String processDefId, Map<String, Object> indexes, List<Sorter> sorters, Integer start,
			Integer limit, String... joins) {
		return (CountedResult<Process>) findByIndexes(processDefId, buildFilters(indexes), sorters, start, limit, true, joins);
	}

	public boolean exists(String processDefId, List<IndexFilter> indexFilters, String... joins) {
		// The count uses count(distinct processid), so several index rows for one process still
		// count once.
		return countByIndexes(processDefId, indexFilters, joins) > 0;
	}

	/**
	 * Zwraca process id, gdzie WHERE jest warunkiem działającym na wartości z tabel process indexes
	 */
	@Override
	public List<String> findProcessId(String processDefId, List<IndexFilter> indexFilters, String... joins) {
		// The index list is needed only so convertIndexValues can find the boolean columns among
		// the filters.
		List<ProcessIndex> indexes = ps.getProcessIndexes(processDefId);

		StringBuilder query = new StringBuilder();
		query.append("select distinct idx.processid as idxprocessid ");

		buildFrom(query, processDefId);
		buildJoins(query, joins);

		log.debug("Base query: {}", query);

		// Must run before setFilters: it rewrites boolean filter values while their columns still
		// lack the "idx." prefix that setFilters adds.
		convertIndexValues(indexes, indexFilters);

		SQLBuilder builder = new SQLBuilder();
		builder.setQuery(query.toString());

		setFilters(builder, indexFilters);

		SQLQuery sql = qe.createSQLQuery(builder);
		return sql.list();

	}
	
	/**
	 * Zwraca process id, gdzie mapa indeksów musi być spełniona za pomocą logicznego AND
	 */
	@Override
	public List<String> findProcessIdsByIndexes(String processDefId, Map<String, Object> indexes) {
		// The query reads the index table directly, with no join to processes.
		String query = "select distinct processid from " + processIndexTablePrefix + processDefId;
		if(indexes != null && !indexes.isEmpty()) {
			query += " where ";
			// For the keys status and amount this gives "status = :p0 and amount = :p1 ".
			String where = buildWhere(indexes);
			query += where;
		}
		log.debug("Wykonuje zapytanie: " + query);
		SQLQuery sql = qe.createSQLQuery(query);
		if(indexes != null && !indexes.isEmpty()) {
			int i = 0;
			// The values are bound by walking the same unmodified map that buildWhere walked, so
			// p0, p1 and so on pair with the same keys. Each value is bound as text, e.g. 5
			// becomes "5".
			for (String id : indexes.keySet()) {
				sql.setParameter("p" + i++, String.valueOf(indexes.get(id)));
			}
		}
		sql.addScalar("processid", StandardBasicTypes.STRING);
		return qe.<String>list(sql);
	}

	public List<Process> findByProcessDefinitionId(String processDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessEntity.class);
		// The alias makes the inner join that lets the restriction reach processDefinitionId.
		dc = dc.createAlias("processDefinition", "processDefinition");
		dc.add(Restrictions.eq("processDefinition.processDefinitionId", processDefId));
		return findByCriteria(dc);
	}

	public Set<Process> findProcessesByFileId(Long id) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessEntity.class);
		dc.createAlias("activities", "activities");
		dc.createAlias("activities.documents", "documents");
		dc.createAlias("documents.file", "file");
		// The alias chain inner-joins activities, documents and files, so a process is matched
		// when any document of any of its activities points to this file.
		dc.add(Restrictions.eq("file.id", id));

		// A process can come back once per matching document, and the set removes the repeats.
		return new HashSet<Process>(findByCriteria(dc));

	}

	public String findProcessIdByActivityId(String activityId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityEntity.class);
		dc.add(Restrictions.eq("activityId", activityId));
		Activity act = af.findOne(dc);
		// Returns null when no activity has this id.
		return act == null ? null : act.getProcessId();
	}

	@Autowired
	public void setDao(ProcessDao dao) {
		// The base finder uses this dao for the criteria lookups above.
		this.dao = dao;
	}

	private Object findByIndexes(String processDefId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit,
			boolean count, String... joins) {
		List<ProcessIndex> indexes = ps.getProcessIndexes(processDefId);
		
		// The row query only uses index ids, not types, so it can be built before the values are
		// converted.
		String query = buildQuery(processDefId, indexes, joins);

		convertIndexValues(indexes, indexFilters);
		
		// This count query is built without any WHERE clause; the filters are applied to it only
		// later, by builder.buildQuery.
		String countQuery = buildCountQuery(processDefId, indexes, joins);

		IndexFilter ii = null;
		if (count) {
			// The list is copied so that the added IN filter never reaches the caller's list.
			indexFilters = new ArrayList<>(indexFilters);
			ii = addLimitFilter(processDefId, indexFilters, indexes, start, limit, joins);
		}
		// Here the IN filter on processid becomes idx.processid. Filters already given the prefix
		// in getProcIds keep it, because of the check in setFilters.
		SQLBuilder builder = defineBuilder(query, indexFilters, indexes);
		SQLQuery sql = qe.createSQLQuery(builder);
		// Binds the {processtab.*} placeholder to ProcessEntity columns, so every row carries a
		// mapped process beside the scalar index columns.
		sql.addEntity("processtab", ProcessEntity.class);
		sql.setResultTransformer(new ProcessTransformer(indexes, processDefId));
		List<Process> list = sql.list();
		if (count) {
			// Removing the page's IN filter makes the total cover every match, not just the
			// current page.
			builder.getFilters().remove(ii);
			countQuery = builder.buildQuery(countQuery);
			builder.setCountQuery(countQuery);
			Long total = qe.count(builder);
			return new CountedResult<Process>(total, list);
		}
		return list;
	}

	private long countByIndexes(String processDefId, List<IndexFilter> indexFilters, String... joins) {
		List<ProcessIndex> indexes = ps.getProcessIndexes(processDefId);
		// Boolean values are converted here too, so exists and the row queries compare the same
		// stored representation.
		convertIndexValues(indexes, indexFilters);
		String countQuery = buildCountQuery(processDefId, indexes, joins);
		log.debug("Count query: {}", countQuery);
		SQLBuilder builder = new SQLBuilder();
		setFilters(builder, indexFilters);
		// The builder's filters are appended to the count query, which the executor then runs.
		countQuery = builder.buildQuery(countQuery);
		builder.setCountQuery(countQuery);
		return qe.count(builder);
	}

	/**
	 * Dodanie dodatkowego warunku na procesId - innego niż pozostałe
	 */
	private IndexFilter addLimitFilter(String processDefId, List<IndexFilter> indexFilters, List<ProcessIndex> indexes, Integer start,
			Integer limit, String[] joins) {
		String procIdQuery = buildProcIdQuery(processDefId, indexes, joins);
		List<String> procIds = getProcIds(procIdQuery, indexFilters, indexes, start, limit);
		// Once setFilters has run on it, this filter's column becomes idx.processid.
		IndexFilter ii = new SimpleIndexFilter("processid", procIds, FilterOperator.IN);
		indexFilters.add(ii);
		return ii;
	}

	/**
	 * Uruchomienie zapytania, które OBOWIĄZKOWO zawiera LIMIT
	 */
	private List<String> getProcIds(String procIdQuery, List<IndexFilter> indexFilters, List<ProcessIndex> indexes, Integer start,
			Integer limit) {
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery(procIdQuery);
		setFilters(builder, indexFilters);
		// Only processid is read as a scalar, so the result is a list of id strings.
		builder.addScalar("processid", StandardBasicTypes.STRING);
		// The start and limit passed here make this the only stage that pages; the later row query
		// is narrowed by these ids.
		SQLQuery sql = qe.createSQLQuery(builder, start, limit);
		return sql.list();
	}

	/**
	 * Prosta zamiana mapy indeksów na dodatkowe warunki AND
	 */
	private String buildWhere(Map<String, Object> indexes) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String id : indexes.keySet()) {
			// values are bound as named parameters p0, p1, ...
			sb.append(id + " = :p" + i++ + " and ");
		}
		// remove the trailing "and "
		if (sb.length() > 0) {
			// Dropping the last four characters removes the trailing "and ", e.g. "a = :p0 and "
			// becomes "a = :p0 ". An empty map leaves an empty string.
			return sb.substring(0, sb.length() - 4);
		}
		return "";
	}

	private SQLBuilder defineBuilder(String query, List<IndexFilter> indexFilters, List<ProcessIndex> indexes) {
		SQLBuilder builder = new SQLBuilder();
		builder.setQuery(query);
		setFilters(builder, indexFilters);
		addScalars(builder, indexes);
		return builder;
	}

	private void setFilters(SQLBuilder builder, List<IndexFilter> indexFilters) {
		for (IndexFilter indexFilter : indexFilters) {
			if(indexFilter instanceof SimpleIndexFilter) {
				SimpleIndexFilter simpleIndexFilter = (SimpleIndexFilter) indexFilter;
				// The check keeps a second pass over the same filter objects from producing
				// idx.idx.; the caller's filter objects are changed in place.
				if(!simpleIndexFilter.getColumn().contains("idx.")) {
					simpleIndexFilter.setColumn("idx."+simpleIndexFilter.getColumn());
				}
			}
			builder.addFilter(indexFilter);
		}
	}

	private String buildQuery(String processDefId, List<ProcessIndex> indexes, String[] joins) {
		StringBuilder query = new StringBuilder();

		buildProcessSelect(query, processDefId, indexes, joins);
		buildJoins(query, joins);

		log.debug("Base query: {}", query);
		return query.toString();
	}

	private String buildProcIdQuery(String processDefId, List<ProcessIndex> indexes, String[] joins) {
		StringBuilder query = new StringBuilder();

		query.append("select distinct processid  ");
		buildFrom(query, processDefId);
		buildJoins(query, joins);

		log.debug("Base processId query: {}", query);
		return query.toString();
	}

	private String buildCountQuery(String processDefId, List<ProcessIndex> indexes, String[] joins) {
		StringBuilder query = new StringBuilder();
		query.append("select count(distinct processid) as cnt ");
		buildFrom(query, processDefId);
		buildJoins(query, joins);
		log.debug("Base count query: {}", query);
		return query.toString();
	}

	private void buildJoins(StringBuilder query, String[] joins) {
		// Every query built here ends with this inner join, so index rows without a matching
		// process row are never returned.
		query.append("join processes processtab on processtab.id=idx.processid ");
	}

	private void addScalars(SQLBuilder builder, List<ProcessIndex> indexes) {
		// These aliases match the two fixed columns that buildProcessSelect selects first.
		builder.addScalar("idxid", StandardBasicTypes.LONG);
		builder.addScalar("idxprocessid", StandardBasicTypes.STRING);
		for (ProcessIndex idx : indexes) {
			// Each index column is read under its own id as alias, with a type from getIndexType.
			builder.addScalar(idx.getId(), getIndexType(idx.getType()));
		}
	}

	private Type getIndexType(IndexType type) {
		if (type == IndexType.DATE) {
			return StandardBasicTypes.DATE;
		} else if (type == IndexType.DOUBLE) {
			return StandardBasicTypes.DOUBLE;
		} else if (type == IndexType.INTEGER) {
			return StandardBasicTypes.INTEGER;
		} else if (type == IndexType.STRING) {
			return StandardBasicTypes.STRING;
		} else if (type == IndexType.BOOLEAN) {
			// Boolean indexes are read as strings, because their values are stored in the
			// database's own boolean form.
			return StandardBasicTypes.STRING;
		} else
			throw new IndexTypeNotSupportedException(type);
	}

	private void buildProcessSelect(StringBuilder query, String processDefId, List<ProcessIndex> indexes, String[] joins) {
		// For the indexes amount and status this gives "select distinct idx.processid as
		// idxprocessid,idx.id as idxid, idx.amount as amount,idx.status as status, {processtab.*}
		// from pm_idx_<id> idx ".
		query.append("select distinct idx.processid as idxprocessid,idx.id as idxid, ");

		for (ProcessIndex pi : indexes) {
			query.append("idx.");
			query.append(pi.getId());
			query.append(" as ");
			query.append(pi.getId());
			query.append(",");
		}

		// Hibernate expands this placeholder to the columns of the entity registered under
		// processtab.
		query.append(" {processtab.*} ");
		buildFrom(query, processDefId);
	}

	private void buildFrom(StringBuilder query, String processDefId) {
		query.append(" from ");
		query.append(processIndexTablePrefix);
		query.append(processDefId);
		query.append(" idx ");
	}

	private List<IndexFilter> buildFilters(Map<String, Object> indexes) {
		List<IndexFilter> filters = new ArrayList<>();
		for (String id : indexes.keySet()) {
			filters.add(new SimpleIndexFilter(id, indexes.get(id)));
		}
		return filters;
	}
	
	private void convertIndexValues(List<ProcessIndex> indexes, List<IndexFilter> filters) {

		List<String> booleanIndexes = new ArrayList<>();
		for (ProcessIndex index : indexes) {
			if (index.getType() == IndexType.BOOLEAN) {
				booleanIndexes.add(index.getId());
			} else if (index.getType() == IndexType.DATE) {
				// This changes the type on the shared index objects, so addScalars later reads
				// former DATE columns as strings.
				index.setType(IndexType.STRING);
			}
		}

		for (IndexFilter indexFilter: filters) {
			if(indexFilter instanceof SimpleIndexFilter) {
				SimpleIndexFilter filter = (SimpleIndexFilter) indexFilter;
				// The filter column is matched against the bare index id, so a filter that already
				// has the "idx." prefix is not converted.
				if (booleanIndexes.contains(filter.getColumn())) {
					Object value = filter.getValue();
					if (value != null) {
						// The value is parsed as text, so "true" or Boolean.TRUE gives true and
						// any other text, such as "yes", gives false. The database-specific
						// boolean value then replaces it.
						filter.setValue(NativeDatabase.getImplementation().getBooleanValue(Boolean.valueOf(value.toString())));
					}
				}
			}
		}

	}
}
