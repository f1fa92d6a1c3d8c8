/*
 * Data access for scheduled task definitions: insert, update, delete, and lookups by id, static
 * id, class and method, category and last run. It also offers a filtered, paged listing with a
 * matching count. Most public operations have a form that hands the work to TransactionWrapper and
 * a session form that joins the caller's transaction. The listing and the count share
 * addTaskCriteria, so both apply the same filters. Status changes and the processing reset are
 * bulk HQL updates.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class ScheduledTasksTableDAO {

	public static void save(ScheduledTasksTable task) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> save(session, task));
	}

	/**
	 * save inserts the task as a new row and gives it its identifier.
	 */
	public static void save(Session session, ScheduledTasksTable task) {
		session.save(task);
	}

	public static void update(ScheduledTasksTable task) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> update(session, task));
	}

	/**
	 * update reattaches a detached task. Hibernate throws if the session already holds a different
	 * instance with the same id.
	 */
	public static void update(Session session, ScheduledTasksTable task) {
		session.update(task);
	}

	public static void updateStatus(ScheduledTasksTable task) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> updateStatus(session, task));
	}

	/**
	 * A bulk update writes only is_processing and last_run. The task's other columns keep their
	 * database values, and copies already loaded in this session are not refreshed. setTimestamp
	 * keeps the time of day of last_run.
	 */
	public static void updateStatus(Session session, ScheduledTasksTable task) {
		Query query = session.createQuery("update ScheduledTasksTable set is_processing = :is_processing, last_run = :last_run where id=:id");
		query.setBoolean("is_processing", task.getIs_processing());
		query.setTimestamp("last_run", task.getLast_run());
		query.setLong("id", task.getId());
		query.executeUpdate();
	}

	public static ScheduledTasksTable get(Long id) {
		return (ScheduledTasksTable) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> get(session, id));
	}

	/**
	 * Returns null when no task has this id.
	 */
	public static ScheduledTasksTable get(Session session, Long id) {
		return session.get(ScheduledTasksTable.class, id);
	}

	public static ScheduledTasksTable getWithParameters(Long id) {
		return (ScheduledTasksTable) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getWithParameters(session, id));
	}

	/**
	 * JOIN fetch loads the parameter collection in the same SQL as the task, so the parameters can
	 * be used after the session closes. idEq lets at most one task match, and null is returned
	 * when none does.
	 */
	public static ScheduledTasksTable getWithParameters(Session session, Long id) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		criteria.add(Restrictions.idEq(id));
		criteria.setFetchMode("scheduled_tasks_parameters", FetchMode.JOIN);
		return (ScheduledTasksTable) criteria.uniqueResult();
	}

	/**
	 * SELECT fetch mode loads the user and email notification collections with separate queries
	 * instead of a join.
	 */
	public static ScheduledTasksTable getWithNotifications(Session session, Long id) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		criteria.add(Restrictions.idEq(id));
		criteria.setFetchMode("userNotifications", FetchMode.SELECT);
		criteria.setFetchMode("emailNotifications", FetchMode.SELECT);
		return (ScheduledTasksTable) criteria.uniqueResult();
	}

	public static List<ScheduledTasksTable> getWithParameters(String query, Boolean active, Boolean processing, Order order, Integer start, Integer limit) {
		return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getWithParameters(session, query, active, processing, order, start, limit));
	}

	/**
	 * Loads the filtered page of tasks; parameters and notifications are fetched with separate
	 * selects. It then sorts each task's parameter list in place by position. Reading the
	 * collection here, inside the session, also loads it for callers.
	 */
	@SuppressWarnings("unchecked")
	public static List<ScheduledTasksTable> getWithParameters(Session session, String query, Boolean active, Boolean processing, Order order, Integer start, Integer limit) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		criteria.setFetchMode("scheduled_tasks_parameters", FetchMode.SELECT);
		criteria.setFetchMode("userNotifications", FetchMode.SELECT);
		criteria.setFetchMode("userNotifications.user", FetchMode.SELECT);
		criteria.setFetchMode("emailNotifications", FetchMode.SELECT);
		criteria.setResultTransformer(Criteria.PROJECTION);

		addTaskCriteria(criteria, query, active, processing, order, start, limit);
		List<ScheduledTasksTable> tasks = criteria.list();
		for (ScheduledTasksTable task : tasks) {
			// Sorts ascending by parameter_position, so positions 3, 1, 2 come out as 1, 2, 3.
			// Equal positions keep their order because Collections.sort is stable. The three-way
			// comparison avoids the overflow that subtracting positions could cause.
			Collections.sort(task.getScheduled_tasks_parameters(), new Comparator<ScheduledTasksParametersTable>() {
				@Override
				public int compare(ScheduledTasksParametersTable o1, ScheduledTasksParametersTable o2) {
					int o1Position = o1.getParameter_position();
					int o2Position = o2.getParameter_position();
					return (o1Position < o2Position ? -1 : (o1Position == o2Position ? 0 : 1));
				}
			});
		}
		return tasks;
	}

	public static Long countTask(String query, Boolean active, Boolean processing) {
		return (Long) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> countTask(session, query, active, processing));
	}

	/**
	 * Counts rows over the same filters as the listing. Order, start and limit are passed as null,
	 * so the count covers every matching row, not one page.
	 */
	public static Long countTask(Session session, String query, Boolean active, Boolean processing) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		criteria.setProjection(Projections.rowCount());
		addTaskCriteria(criteria, query, active, processing, null, null, null);
		return (Long) criteria.uniqueResult();
	}

	/**
	 * Each filter applies only when set. A non-blank query keeps tasks whose staticId or name
	 * contains it, ignoring case, so "rep" matches "Daily Report"; % and _ in the query act as
	 * LIKE wildcards. active and processing filter only when true, so false or null returns tasks
	 * in either state. A null start reads from the first row, and a limit that is null, zero or
	 * negative returns every row.
	 */
	public static void addTaskCriteria(Criteria criteria, String query, Boolean active, Boolean processing, Order order, Integer start, Integer limit) {
		if (StringUtils.isNotBlank(query)) {
			criteria.add(Restrictions.disjunction(Restrictions.like("staticId", "%" + query + "%").ignoreCase(), Restrictions.like("name", "%" + query + "%").ignoreCase()));
		}
		if (active != null && active == true) {
			criteria.add(Restrictions.eq("is_active", active));
		}
		if (processing != null && processing == true) {
			criteria.add(Restrictions.eq("is_processing", processing));
		}
		if (order != null) {
			criteria.addOrder(order);
		}
		if (start != null) {
			criteria.setFirstResult(start);
		}
		if (limit != null && limit > 0) {
			criteria.setMaxResults(limit);
		}
	}

	public static List<ScheduledTasksTable> get(ScheduledTasksTable example, int start, int limit) {
		return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> get(session, example, start, limit));
	}

	/**
	 * Query by example with the same rules as the history example query: non-null simple
	 * properties must match, and a start or limit of zero or less leaves that bound unset.
	 */
	public static List<ScheduledTasksTable> get(Session session, ScheduledTasksTable example, int start, int limit) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		criteria.add(Example.create(example));
		if (start > 0)
			criteria.setFirstResult(start);
		if (limit > 0)
			criteria.setMaxResults(limit);

		return criteria.list();
	}

	public static void delete(Long id) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> delete(session, id));
	}

	/**
	 * load returns a proxy without querying. delete then needs the real row, so an unknown id
	 * raises an exception instead of being ignored.
	 */
	public static void delete(Session session, Long id) {
		session.delete(session.load(ScheduledTasksTable.class, id));
	}

	public static void resetProcessing() {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			// One bulk update clears the processing flag on every task that has it set. Tasks not
			// marked as processing are left as they are.
			Query query = session.createQuery("update ScheduledTasksTable set is_processing = :false where is_processing = :true");
			query.setBoolean("false", false);
			query.setBoolean("true", true);
			query.executeUpdate();
		});
	}

	public static List<ScheduledTasksTable> get(String className, String methodName) {
		return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> get(session, className, methodName));
	}

	/**
	 * Requires an exact match on both class_name and method_name. Several tasks can share the
	 * pair, so the result is a list.
	 */
	@SuppressWarnings("unchecked")
	public static List<ScheduledTasksTable> get(Session session, String className, String methodName) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		criteria.add(Restrictions.eq("class_name", className));
		criteria.add(Restrictions.eq("method_name", methodName));

		return criteria.list();
	}

	@SuppressWarnings("unchecked")
	public static List<ScheduledTasksTable> getAll(Session session) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		return criteria.list();
	}

	public static ScheduledTasksTable getByLastRun(String className, String methodName) {
		return (ScheduledTasksTable) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getByLastRun(session, className, methodName));
	}

	/**
	 * Among tasks with this class and method that have run at least once, returns the one with the
	 * latest last_run. setMaxResults(1) keeps uniqueResult from failing when several match, and
	 * null comes back when none has run.
	 */
	public static ScheduledTasksTable getByLastRun(Session session, String className, String methodName) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		criteria.add(Restrictions.eq("class_name", className));
		criteria.add(Restrictions.eq("method_name", methodName));
		criteria.add(Restrictions.isNotNull("last_run"));
		criteria.addOrder(Order.desc("last_run"));
		criteria.setMaxResults(1);

		return (ScheduledTasksTable) criteria.uniqueResult();
	}

	/**
	 * Projects only the id. The result is unboxed to a primitive long, so a missing staticId
	 * throws NullPointerException, and more than one match makes uniqueResult throw.
	 */
	public static long getIdByStaticId(Session session, String staticId) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		criteria.add(Restrictions.eq("staticId", staticId));
		criteria.setProjection(Projections.property("id"));
		return (Long) criteria.uniqueResult();
	}

	public static List<ScheduledTasksTable> getByCategory(Long id) {
		return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getByCategory(session, id));
	}

	/**
	 * Compares the category association's id, so a null id matches nothing. getUnassigned covers
	 * tasks that have no category.
	 */
	@SuppressWarnings("unchecked")
	public static List<ScheduledTasksTable> getByCategory(Session session, Long id) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		criteria.add(Restrictions.eq("category.id", id));
		return criteria.list();
	}

	public static List<ScheduledTasksTable> getUnassigned() {
		return (List) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> getUnassigned(session));
	}

	@SuppressWarnings("unchecked")
	public static List<ScheduledTasksTable> getUnassigned(Session session) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		criteria.add(Restrictions.isNull("category"));
		return criteria.list();
	}

}
