/*
 * Static Hibernate helpers for scheduled-task categories, and for listing and counting the tasks
 * that belong to a category. Most operations come in pairs. One method takes the caller's Session
 * and does the work. Its wrapper gets a session from HibernateUtil, begins a transaction,
 * delegates to that method and commits; on HibernateException it rolls back, logs any failure of
 * the rollback itself and rethrows. createDefaultCategories seeds the built-in names from
 * defaultCategories, and deleteIfEmpty keeps categories with those names. Task queries combine the
 * category filter here with ScheduledTasksTableDAO.addTaskCriteria.
 */
package com.talrarex.database.scheduledTasks.dao;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

@Slf4j
public class ScheduledTaskCategoryDAO {

	/**
	 * Keys are the names that are saved and queried. Each value is a second spelling that also
	 * counts as a match when checking whether a default already exists; for example, a stored
	 * "wdrozenie" satisfies the key "Wdrożenie".
	 */
	public final static Map<String, String> defaultCategories;
	static {
		defaultCategories = new HashMap<String, String>(3);
		defaultCategories.put("System", "System");
		defaultCategories.put("Wdrożenie", "Wdrozenie");
		defaultCategories.put("ELASTICSEARCH", "ELASTICSEARCH");
	}

	public static void createDefaultCategories() {
		log.info("Tworzenie domyślnych kategorii systemowych");
		// Only rows whose name equals one of the keys are fetched. The loop below then compares
		// every key, and its alternate spelling, case-insensitively against those rows.
		List<ScheduledTaskCategory> categories = getCreatedDefaultCategories();

        for(String name : defaultCategories.keySet()) {
        	boolean exists = false;
        	for(ScheduledTaskCategory category : categories) {
        		if(name.equalsIgnoreCase(category.getName()) || defaultCategories.get(name).equalsIgnoreCase(category.getName())) {
        			exists = true;
        		}
        	}
        	
        	// Only unmatched names are saved. A failed save is logged and the loop moves on, so
        	// one bad name does not stop the remaining defaults from being created.
        	if(!exists) {
        		try {
            		save(new ScheduledTaskCategory(name));
            	} catch (HibernateException e) {
            		log.warn("Nie udało się zapisać domyślnej kategorii o nazwie " + name, e);
            	}
        	}
        }		
	}

	@SuppressWarnings("unchecked")
	private static List<ScheduledTaskCategory> getCreatedDefaultCategories() {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			Criteria criteria = session.createCriteria(ScheduledTaskCategory.class);
			criteria.add(Restrictions.in("name", defaultCategories.keySet()));
			List<ScheduledTaskCategory> result = (List<ScheduledTaskCategory>)criteria.list();
			transaction.commit();
			return result;
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
		}		
		return Collections.emptyList();
	}
	
	public static List<ScheduledTaskCategory> getAll() {
		// The whole criteria query runs inside one transaction managed by TransactionWrapper, and
		// the result is every category with no filter or paging.
		return TransactionWrapper.get().doInHibernateTransaction(session -> {
			Criteria criteria = session.createCriteria(ScheduledTaskCategory.class);
			return criteria.list();
		});
	}
	
	public static void save(ScheduledTaskCategory category) {
		// The cast picks the HibernateRunnable overload, so the lambda is treated as work with no
		// return value.
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> save(session, category));
	}

	public static void save(Session session, ScheduledTaskCategory category) {
		// saveOrUpdate inserts a category that has no identifier yet and updates one that already
		// has one.
		session.saveOrUpdate(category);
	}
	
	public static ScheduledTaskCategory get(Long id) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			ScheduledTaskCategory result = get(session, id);
			transaction.commit();
			return result;
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}		
	}
	
	public static ScheduledTaskCategory get(Session session, Long id) {
		// session.get queries immediately and returns null when no category has this id.
		return session.get(ScheduledTaskCategory.class, id);
	}
	
	public static ScheduledTaskCategory getByName(String name) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			ScheduledTaskCategory result = getByName(session, name);
			transaction.commit();
			return result;
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	public static ScheduledTaskCategory getByName(Session session, String name) {
		Criteria criteria = session.createCriteria(ScheduledTaskCategory.class);
		// uniqueResult returns null when no category has this exact name and throws when more than
		// one row matches.
		return (ScheduledTaskCategory) criteria.add(Restrictions.eq("name", name)).uniqueResult();
	}
	
	@SuppressWarnings("unchecked")
	public static List<ScheduledTaskCategory> get(ScheduledTaskCategory example, int start, int limit) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			List<ScheduledTaskCategory> result = get(session, example, start, limit);
			transaction.commit();
			return result;
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}		
	}
	
	@SuppressWarnings("unchecked")
	public static List<ScheduledTaskCategory> get(Session session, ScheduledTaskCategory example, int start, int limit) {
		Criteria criteria = session.createCriteria(ScheduledTaskCategory.class);
		criteria.add(Example.create(example));
		if (start > 0) {
			criteria.setFirstResult(start);
	    }
		if (limit > 0) {
			criteria.setMaxResults(limit);
	    }
		return criteria.list();
	}
	
	@SuppressWarnings({ "unchecked", "serial" })
	public static List<ScheduledTasksTable> getTasksWithParameters(Long id, String query, Boolean active, Boolean processing, Order order, Integer start, Integer limit) {
		Transaction transaction = null;
	    try {
	    	Session session = HibernateUtil.getSession();   
	    	transaction = session.beginTransaction();   	    		    	
	    	List<ScheduledTasksTable> result = getTasksWithParameters(session, id, query, active, processing, order, start, limit);
	    	transaction.commit();   
	    	return result;
	    } catch (HibernateException he) {   
	    	try {
	    		transaction.rollback();
	    	} catch (HibernateException he1) {
	    		log.error(he1.getMessage(), he1);
	    	}
	    	throw he;   
	    }
	}
	
	@SuppressWarnings({ "unchecked", "serial" })
	public static List<ScheduledTasksTable> getTasksWithParameters(Session session, Long id, String query, Boolean active, Boolean processing, Order order, Integer start, Integer limit) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		criteria.setFetchMode("scheduled_tasks_parameters", FetchMode.SELECT);
		criteria.setFetchMode("userNotifications", FetchMode.SELECT);
		criteria.setFetchMode("userNotifications.user", FetchMode.SELECT);
		criteria.setFetchMode("emailNotifications", FetchMode.SELECT);
		criteria.setResultTransformer(Criteria.PROJECTION);
		// The category filter is applied before the shared task filters, so every result belongs
		// to the requested category, or to no category when id is null.
		addCategoryCriteria(criteria, id);
        ScheduledTasksTableDAO.addTaskCriteria(criteria, query, active, processing, order, start, limit);
        
        List<ScheduledTasksTable> tasks = (List<ScheduledTasksTable>) criteria.list();	    
	    for (ScheduledTasksTable task : tasks) {
			Collections.sort(task.getScheduled_tasks_parameters(), 
					new Comparator<ScheduledTasksParametersTable>(){
						public int compare(ScheduledTasksParametersTable o1, ScheduledTasksParametersTable o2){
							final int o1Position = o1.getParameter_position();
							final int o2Position = o2.getParameter_position();
							return Integer.compare(o1Position, o2Position);
						}
					}
				);
		}
		    
		return tasks;
	}
	
	
	public static Long countTaskWithParametr(Long id, String query, Boolean active, Boolean processing) {
		// The cast picks the HibernateCallable overload so the count comes back as the
		// transaction's result.
		return (Long) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> countTaskWithParametr(session, id, query, active, processing));
	}		
	
	public static Long countTaskWithParametr(Session session, Long id, String query, Boolean active, Boolean processing) {
		Criteria criteria = session.createCriteria(ScheduledTasksTable.class);
		// The row-count projection, together with null order, start and limit, makes the count
		// cover every matching task rather than one page of them.
		criteria.setProjection(Projections.rowCount());
		addCategoryCriteria(criteria, id);
	    ScheduledTasksTableDAO.addTaskCriteria(criteria, query, active, processing, null, null, null);
		return (Long) criteria.uniqueResult();
	}
	
	private static void addCategoryCriteria(Criteria criteria, Long id) {
		// A null id does not mean "no filter"; it restricts the query to tasks with no category.
		if (id == null) {
    		criteria.add(Restrictions.isNull("category"));
    	} else {
    		criteria.add(Restrictions.eq("category.id", id));
    	}
	}
	
	public static void delete(Long id) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			delete(session, id);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	public static void delete(Session session, Long id) {
		// load returns a reference without selecting the row first, and session.delete then
		// removes the category when the transaction is flushed.
		session.delete(session.load(ScheduledTaskCategory.class, id));
	}
	
	public static void deleteIfEmpty(Long id) {
		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			deleteIfEmpty(session, id);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	public static void deleteIfEmpty(Session session, Long id) {
		ScheduledTaskCategory category = session.get(ScheduledTaskCategory.class, id);
		// Removal happens only when the category has no tasks. The built-in check below compares
		// the exact, case-sensitive name against the keys only, not against the alternate
		// spellings used by createDefaultCategories.
		if (category.getTasks().isEmpty()) {
			// built-in categories are never removed
			for (String buildInCategory : defaultCategories.keySet()) {
				if (buildInCategory.equals(category.getName())) {
					return;
				}
			}
			// Once both checks pass, the category row is removed through a fresh reference loaded
			// by id.
			session.delete(session.load(ScheduledTaskCategory.class, id));
		}
	}
}
