/*
 * Static operations that keep three things in step: the task row saved through
 * ScheduledTasksTableDAO, the scheduler held by ScheduledTasksManager, and the component link
 * entity held by the Spring-managed ScheduledTaskComponentService. Adding a task saves the row,
 * schedules it when it is active and, for component classes, records the plugin link. Deleting
 * refuses a running task. It then removes the row, and the category if that leaves it empty, in
 * one Hibernate transaction, and afterwards unschedules the task and drops its link. Changing a
 * task updates the row and then either reschedules or unschedules it. The execute methods only
 * delegate to the manager's executor.
 */
package com.talrarex.util.scheduledTasks;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskComponentService;
import com.valdador.pwfl.util.SpringContext;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Klasa zapewniajaca obsluge zadan zaplanowanych kontrolera.
 * 
 */
public class ScheduledTaskService {
	
	private static final Logger log = Logger.getLogger( ScheduledTaskService.class );

	/**
	 * Dodaje nowe zadanie zaplanowane. W przypadku gdy zadanie jest
	 * aktywne planuje je.
	 * @param task encja obiektu.
	 */

    public static void addScheduledTask(ScheduledTasksTable task) {
        log.debug("Dodaje nowe zadanie zaplanowane. Name: " + task.getName());
        // Saving comes first because saveComponent later reads task.getId() to build the link
        // entity.
        ScheduledTasksTableDAO.save(task);
        if(task.getIs_active()) {
			AbstractPeriodicTask<? extends AbstractTask> periodicTask = PeriodicTaskResolver.getInstance(task);
			log.debug("Zadanie jest aktywne. Planuje zadanie - data następnego uruchomienia: " + new Date(periodicTask.getTime()));
			ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);
        }
        // Component detection here goes by the class name, whereas PeriodicTaskResolver checks the
        // id.
        if (ScheduledTasksUtils.isComponent(task.getClass_name())) {
			ScheduledTask component = ScheduledTasksUtils.getComponent(task.getClass_name());
            saveComponent(component, task);
            log.debug("Komponent został zapisany");
        }
    }
    
	private static void saveComponent(ScheduledTask component, ScheduledTasksTable task) {
		// The link pairs the task id with the id of the source the component reports.
		String pluginId = component.getSource().getId();
		ScheduledTaskComponentEntity entity = new ScheduledTaskComponentEntity(task.getId(), pluginId);
		ScheduledTaskComponentService componentService = getComponentService();
		componentService.create(entity);
	}
	
	private static ScheduledTaskComponentService getComponentService() {
		// The service is fetched from the Spring context on every call rather than kept in a
		// field.
		return SpringContext.getBean(ScheduledTaskComponentService.class);
	}

	/**
	 * Uruchamia natychmiastowo zadanie zaplanowane.
	 * @param taskId id zadania zaplanowanego.
	 * @return czy uruchomienie zaplanowane.
	 */
	public static boolean executeScheduledTask(Long taskId) {

		// Rejects a missing id with a message before the executor is touched.
		if (taskId == null) {
			throw new NullPointerException("Parametr taskId nie może byc pusty.");
		}

		log.debug("Wykonuje zadanie zaplanowane: Id=" + taskId);
		boolean success = ScheduledTasksManager.getInstance().getExecutor().executeTask(taskId);
		log.debug("Wynik podjęcia próby uruchomienia zadania: success=" +success);
		return success;
	}

	/**
	 * Uruchamia natychmiastowo zadanie zaplanowane z możliwoscią
	 * podania maksymalnego czasu wykonania.
	 * @param taskId id zadania zaplanowanego
	 * @param period czas po ktorym zadanie zostanie przerwane.
	 * @param unit jednostka period
	 * @return czy uruchomienie zaplanowane.
	 */
	public static boolean executeScheduledTask( Long taskId, Long period, TimeUnit unit) {

		if (taskId == null) {
			throw new NullPointerException("Parametr taskId nie może byc pusty.");
		}

		log.debug("Wykonuje zadanie zaplanowane: Id=" + taskId);
		boolean success = false;
		// Calling period.longValue() unboxes the value, so a null period throws
		// NullPointerException before the executor runs.
		success =ScheduledTasksManager.getInstance().getExecutor().executeTask(taskId, period.longValue(), unit);
		
		log.debug("Wynik podjęcia próby uruchomienia zadania: success=" +success);
		return success;
	}

	/**
	 * Usuwa zadanie
	 * Jesli zadanie jest aktualnie uruchomione to go nie usunie
	 * @param taskId id zadania zaplanowanego
	 */
	public static void deleteScheduledTask(Long taskId) throws IllegalStateException {

		if (taskId == null) {
			throw new NullPointerException("Parametr taskId nie może byc pusty.");
		}

		log.debug("Usuwanie zadania zaplanowanego: id="+taskId);

		// The running check happens before any database work, so a running task leaves the row,
		// the schedule and the link untouched.
		if (ScheduledTasksManager.getInstance().getExecutor().isTaskRunning(taskId)) {
			log.info("Zadanie jest aktualnie uruchomione. Nie można usuwać zadania w taki stanie. Id=" + taskId);
			throw new IllegalStateException("Nie można usunąć zadania które jest uruchomione");
		}

		Transaction transaction = null;
		try {
			Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			// The category is read before the delete because it can no longer be reached from the
			// row once the row is removed.
			ScheduledTasksTable removedTask = ScheduledTasksTableDAO.get(session, taskId);
			ScheduledTaskCategory category = removedTask.getCategory();
			ScheduledTasksTableDAO.delete(session, taskId);
			// Flushing pushes the delete to the database so that deleteIfEmpty sees the category
			// without this task.
			session.flush();
			if ( category != null ) {
				ScheduledTaskCategoryDAO.deleteIfEmpty(session, category.getId());
			}
			transaction.commit();
		} catch (HibernateException he) {
			// A failed rollback is only logged, and the original HibernateException is still
			// rethrown to the caller.
			try {
				transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}

		// Unscheduling runs only after a successful commit; if the transaction fails, the task
		// stays scheduled.
		ScheduledTasksManager.getInstance().getScheduler().delete(taskId);

		ScheduledTaskComponentService componentService = getComponentService();
		ScheduledTaskComponentEntity taskComponent = componentService.findByScheduledTaskId(taskId);
		// Tasks that are not components have no link entity, so a null result is skipped.
		if (taskComponent != null) {
			componentService.delete(taskComponent);
		}
	}

	/**
	 * Zmienia właściwości zadania zaplanowanego.
	 * @param task encja obiektu.
	 */
    public static void changeScheduledTask(ScheduledTasksTable task) {
        // The update comes before rescheduling so that the new periodic instance is built from the
        // changed row.
        ScheduledTasksTableDAO.update(task);
        if(task.getIs_active()){
			AbstractPeriodicTask<? extends AbstractTask> periodicTask = PeriodicTaskResolver.getInstance(task);
			ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);
        }
        else{
        	// Turning a task inactive removes it from the scheduler by id, while its row stays in
        	// the database.
        	ScheduledTasksManager.getInstance().getScheduler().delete(task.getId());
        }
    }
}
