/*
 * Gives static Hibernate access to scheduled task rows and their parameter rows: create, change,
 * look up by id, example or category, and delete. Every method takes a session from HibernateUtil,
 * runs one transaction and commits it. On a HibernateException it rolls back when a transaction
 * was started and the session is still open, logs any failure of the rollback, and rethrows the
 * original exception. Entities are returned after commit. Only the methods whose names mention
 * parameters fetch the parameter collection in the same query, so those are the ones to use when a
 * caller needs parameters.
 */
package com.talrarex.database.scheduledTasks;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Restrictions;

public class ScheduledTasksMethods {

	public static Logger log = Logger.getLogger(ScheduledTasksMethods.class);

	/**
	 * Returns the generated id, which is read after commit once save has assigned it.
	 */
	public static long addScheduledTask(String name,
										String description,
										Boolean is_active,
										String class_name,
										String method_name,
										Date first_run,
										Date next_run,
										Date last_run,
										Long period_miliseconds) throws HibernateException{
		log.info("************************* addScheduledTask ********************");
		Session session = null;
		Transaction transaction = null;
		try {

			session = HibernateUtil.getSession();

			ScheduledTasksTable scheduledTasksTable = new ScheduledTasksTable(name, description, is_active, class_name, method_name, first_run, next_run, last_run, period_miliseconds);

			transaction = session.beginTransaction();
			session.save(scheduledTasksTable);
			transaction.commit();

			long lId = scheduledTasksTable.getId();

			return lId;

		} catch (HibernateException he) {
			try {
				// When getSession fails, transaction is still null, so the short-circuit skips
				// session.isOpen() and does not call it on a null session.
				if ((transaction != null) && (session.isOpen())) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(),he1);
			}
			throw he;
		}
	}


	/**
	 * The parameter type is stored as the class's fully qualified name from getName(), for example
	 * "java.lang.Integer".
	 */
	public static long addScheduledTaskParameter(Long scheduled_task_id, Class<?> prameter_type, String parameter_value, Integer parameter_position) throws HibernateException {
		log.info("************************* addScheduledTaskParameter ********************");
		Session session = null;
		Transaction transaction = null;
		try {

			session = HibernateUtil.getSession();

			transaction = session.beginTransaction();

			// load returns a proxy without a query. Reading the parameter collection on the next
			// line initializes it, so an unknown task id fails there with a Hibernate exception.
			ScheduledTasksTable scheduledTasksTable = session.load(ScheduledTasksTable.class, scheduled_task_id);

			ScheduledTasksParametersTable scheduledTasksParametersTable = new ScheduledTasksParametersTable(scheduledTasksTable, prameter_type.getName(), parameter_value, parameter_position);
			scheduledTasksTable.getScheduled_tasks_parameters().add(scheduledTasksParametersTable);
			session.update(scheduledTasksTable);

			transaction.commit();

			// The parameter's id is read only after commit, when the flush has run.
			long lId = scheduledTasksParametersTable.getId();

			return lId;

		} catch (HibernateException he) {
			try {
				if ((transaction != null) && (session.isOpen())) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(),he1);
			}
			throw he;
		}
	}


	/**
	 * merge copies the given object's state onto the session's persistent instance, so the
	 * argument itself stays detached and later changes to it are not tracked.
	 */
	public static void changeScheduledTask(ScheduledTasksTable scheduledTasksTable) throws HibernateException {
		log.info("************************* changeScheduledTask ********************");

		Session session = null;
		Transaction transaction = null;
		try {

			session = HibernateUtil.getSession();

			transaction = session.beginTransaction();

			session.merge(scheduledTasksTable);

			transaction.commit();

		} catch (HibernateException he) {
			try {
				if ((transaction != null) && (session.isOpen())) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(),he1);
			}
			throw he;
		}
	}


	/**
	 * Unlike changeScheduledTask, update reattaches the given object itself. Hibernate rejects
	 * this if another instance with the same id is already in this session.
	 */
	public static void changeScheduledTaskParameter(ScheduledTasksParametersTable scheduledTasksParametersTable) throws HibernateException {
		log.info("************************* changeScheduledTaskParameter ********************");

		Session session = null;
		Transaction transaction = null;
		try {

			session = HibernateUtil.getSession();

			transaction = session.beginTransaction();

			session.update(scheduledTasksParametersTable);

			transaction.commit();

		} catch (HibernateException he) {
			try {
				if ((transaction != null) && (session.isOpen())) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(),he1);
			}
			throw he;
		}
	}


	public static List<ScheduledTasksTable> getAllScheduledTasks() throws HibernateException {
		log.info("************************* getAllScheduledTasks ********************");

		Session session = null;
		Transaction transaction = null;
		try {

			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			// Loads tasks without fetching their parameters, so they come back with their
			// parameter collections not fetched in this query.
			List<ScheduledTasksTable> result = session.createQuery("from ScheduledTasksTable").list();

			session.flush();

			transaction.commit();

			return result;

		} catch (HibernateException he) {
			try {
				if ((transaction != null) && (session.isOpen())) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(),he1);
			}
			throw he;
		}
	}


	public static ScheduledTasksTable getScheduledTasksById(Long lId) throws HibernateException{
		log.info("************************* getScheduledTasksById ********************");
		Session session = null;
		Transaction transaction = null;
		try {

			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();


			// get returns null for an unknown id, so callers must check the result.
			ScheduledTasksTable scheduledTasksTable = session.get(ScheduledTasksTable.class, lId);

			transaction.commit();

			return scheduledTasksTable;

		} catch (HibernateException he) {
			try {
				if ((transaction != null) && (session.isOpen())) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(),he1);
			}
			throw he;
		}
	}

	public static ScheduledTasksTable getScheduledTaskWithParametersById(Long lId) throws HibernateException {
		log.info("************************* getScheduledTaskWithParametersById ********************");
		Session session = null;
		Transaction transaction = null;
		try {

			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			// The fetch join loads the task's parameters in this same query. A task with no
			// parameters is still found because the join is an outer join.
			Query query = session.createQuery("from ScheduledTasksTable as task left outer join fetch task.scheduled_tasks_parameters where task.id = :task_id");
			query.setParameter("task_id", lId);

			// Returns null when no task has this id.
			ScheduledTasksTable scheduledTasksTable = (ScheduledTasksTable) query.uniqueResult();

			transaction.commit();

			return scheduledTasksTable;

		} catch (HibernateException he) {
			try {
				if ((transaction != null) && (session.isOpen())) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(),he1);
			}
			throw he;
		}
	}


	public static List<ScheduledTasksTable> getAllScheduledTaskWithParameters() throws HibernateException {
		log.info("************************* getAllScheduledTaskWithParameters ********************");
		Session session = null;
		Transaction transaction = null;
		try {

			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			// A fetch join over a collection returns one row per parameter, so the result is
			// reduced to distinct tasks.
			Query query = session.createQuery("from ScheduledTasksTable as task left outer join fetch task.scheduled_tasks_parameters");
			query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

			List<ScheduledTasksTable> scheduledTasks = query.list();

			transaction.commit();

			return scheduledTasks;

		} catch (HibernateException he) {
			try {
				if ((transaction != null) && (session.isOpen())) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(),he1);
			}
			throw he;
		}
	}


	public static List<ScheduledTasksTable> getScheduledTaskByExample(ScheduledTasksTable scheduledTasksTable) throws HibernateException{
		log.info("************************* getScheduledTaskByExample ********************");
		Session session = null;
		Transaction transaction = null;
		try {

			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();

			// Matches on the example's non-null properties; Hibernate's default Example ignores
			// the identifier and associations.
			Criteria criteria = session.createCriteria(ScheduledTasksTable.class).add(Example.create(scheduledTasksTable));

			List<ScheduledTasksTable> result = criteria.list();

			transaction.commit();

			return result;

		} catch (HibernateException he) {
			try {
				if ((transaction != null) && (session.isOpen())) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(),he1);
			}
			throw he;
		}
	}


	public static List<ScheduledTasksTable> getScheduledTaskWithParametersBy(ScheduledTaskCategory category) throws HibernateException{
		log.info("************************* getScheduledTaskByExample ********************");
		Session session = null;
		Transaction transaction = null;
		try {

			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			
			// A JOIN fetch mode on the collection returns one row per parameter, so the result is
			// reduced to distinct tasks.
			Criteria criteria = session.createCriteria(ScheduledTasksTable.class)
				.setFetchMode("scheduled_tasks_parameters", FetchMode.JOIN)
				.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

			// A null category selects the tasks that have no category, not all tasks. Otherwise
			// the query joins to category and matches its non-null properties by example.
			if(category == null) {
				criteria = criteria.add(Restrictions.isNull("category"));
			} else {
				criteria = criteria.createCriteria("category").add(Example.create(category));
			}

			List<ScheduledTasksTable> result = criteria.list();
			transaction.commit();

			return result;

		} catch (HibernateException he) {
			try {
				if ((transaction != null) && (session.isOpen())) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(),he1);
			}
			throw he;
		}
	}


	public static ScheduledTasksParametersTable getScheduledTasksParametersById(Long lId) throws HibernateException{
		log.info("************************* getScheduledTasksParametersById ********************");
		Session session = null;
		Transaction transaction = null;
		try {

			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();


			ScheduledTasksParametersTable scheduledTasksParametersTable = session.get(ScheduledTasksParametersTable.class, lId);

			transaction.commit();

			return scheduledTasksParametersTable;

		} catch (HibernateException he) {
			try {
				if ((transaction != null) && (session.isOpen())) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(),he1);
			}
			throw he;
		}
	}


	public static void deleteScheduledTasksById(Long lId) throws HibernateException {
		log.info("************************* deleteScheduledTasksById ********************");
		Session session = null;
		Transaction transaction = null;
		try {

			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();


			// Looking up with get first makes an unknown id a no-op, whereas
			// NotificationConfigurationDAO.delete uses load and fails on an unknown id.
			ScheduledTasksTable scheduledTasksTable = session.get(ScheduledTasksTable.class, lId);
			if(scheduledTasksTable != null) {
				session.delete(scheduledTasksTable);	
			}
			

			transaction.commit();

		} catch (HibernateException he) {
			try {
				if ((transaction != null) && (session.isOpen())) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(),he1);
			}
			throw he;
		}
	}

}
