/*
 * Manages the lifecycle of scheduled tasks and the translations of their categories. Adding saves
 * the task row in a Hibernate transaction and records a plugin component link when the class is a
 * component, then hands an active task to the shared scheduler. Deleting reverses this: it removes
 * result files, history, uploaded parameter files, executions, the row, an emptied category and
 * its cached translations, then unschedules the task and drops the component link. The
 * session-level add writes nothing, and delete does nothing, when the server runs in SLAVE mode.
 * Category translation reads go through a cache whose loader queries the database, then falls back
 * to a default message or the raw category name.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskHistoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.AbstractPeriodicTask;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.dao.ScheduledTaskCategoryTranslationDAO;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFileHelper;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.ScheduledTaskCategoryTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class ScheduledTaskService {

	@Autowired
	private ScheduledTaskHelper scheduledTaskHelper;
	@Autowired
	private CustomFileService customFileService;
	@Autowired
	private ScheduledTaskResultFileHelper scheduledTaskResultFileHelper;
	@Autowired
	private ScheduledTaskComponentService scheduledTaskComponentService;
	@Autowired
	private PeriodicTaskResolver periodicTaskResolver;
	@Autowired
	private TomcatService tomcatService;
	@Autowired
	private ScheduledTaskCategoryTranslationDAO categoryTranslationDao;
	@Autowired 
	private QueryExecutor queryExecutor;
	@Autowired
	private ConfigElementTranslationsCache configElementTranslationsCache;
	@Autowired
	private ScheduledTaskMethodFinder scheduledTaskMethodFinder;
	@Autowired
	private ScheduledTaskExecutionsService scheduledTaskExecutionsService;
	@Autowired
	private TransactionWrapper transactionWrapper;
	@Autowired
	private UserFinder userFinder;

	/**
	 * The save runs in its own Hibernate transaction, and scheduling happens only after that call
	 * returns. The active check and scheduling below do not consult the server mode, so they run
	 * even when the session-level add returned early on a SLAVE instance.
	 */
	public void addScheduledTask(ScheduledTasksTable task) {
		transactionWrapper.doInHibernateTransaction(
				(TransactionWrapper.HibernateRunnable) session -> addScheduledTask(session, task)
		);

		if (task.getIs_active()) {
			AbstractPeriodicTask<? extends AbstractTask> periodicTask = this.periodicTaskResolver.getInstance(task);
			// The resolver's getTime value is read as epoch milliseconds by Date, so the log shows
			// the next run as a calendar time.
			log.info("Zadanie jest aktywne. Planuje zadanie - data następnego uruchomienia: " + new Date(periodicTask.getTime()));
			ScheduledTasksManager.getInstance().getScheduler().schedule(periodicTask);
		}
	}

	/**
	 * Lets a caller add the task inside a transaction it already holds. Returning early on SLAVE
	 * means only non-slave instances persist tasks and component links.
	 */
	public void addScheduledTask(Session session, ScheduledTasksTable task) {
		if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
			return;
		}
		log.info("Dodaje nowe zadanie zaplanowane. Name: " + task.getName());
		ScheduledTasksTableDAO.save(session, task);
		
		// The link is stored after the save because the component entity is built from
		// task.getId(). It goes through the component service rather than the passed session.
		if(scheduledTaskHelper.isComponent(task.getClass_name())) {
			ScheduledTask component = scheduledTaskHelper.getComponent(task.getClass_name());
			saveComponent(component, task);
			log.info("Komponent został zapisany");
		}
		
	}
	
	/**
	 * Binds the task id to the id of the plugin source that provides the component class.
	 */
	private void saveComponent(ScheduledTask component, ScheduledTasksTable task) {
		String pluginId = component.getSource().getId();
		ScheduledTaskComponentEntity entity = new ScheduledTaskComponentEntity(task.getId(), pluginId);
		this.scheduledTaskComponentService.create(entity);
	}

	/**
	 * The SLAVE check comes before the null check, so on a slave a null id returns silently
	 * instead of throwing NullPointerException.
	 */
	public void deleteScheduledTask(Long taskId) throws IllegalStateException {
		if(tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.SLAVE) {
			return;
		}
		if (taskId == null) {
			throw new NullPointerException("Parametr taskId nie może byc pusty.");
		}

		log.info("Usuwanie zadania zaplanowanego: id=" + taskId);

		// Checked before the transaction opens, so nothing is removed for a task the executor
		// reports as running.
		if (ScheduledTasksManager.getInstance().getExecutor().isTaskRunning(taskId)) {
			log.info("Zadanie jest aktualnie uruchomione. Nie można usuwać zadania w taki stanie. Id=" + taskId);
			throw new IllegalStateException("Nie można usunąć zadania które jest uruchomione");
		}
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			ScheduledTasksTable removedTask = ScheduledTasksTableDAO.get(session, taskId);
			ScheduledTaskCategory category = removedTask.getCategory();
			// Component status is read before anything is deleted, because it decides how
			// parameter values are decoded by getParameterValues and getParameterValue below.
			boolean isComponent = scheduledTaskHelper.getComponentEntity(removedTask.getId()).isPresent();

			// Delete all associated result files
			scheduledTaskResultFileHelper.deleteResultFilesFrom(removedTask);
			
			// Delete all history entities
			ScheduledTaskHistoryDAO.deleteByTask(session, removedTask);
			
			// Delete all uploaded custom files
			List<ScheduledTasksParametersTable> taskParameters = removedTask.getScheduled_tasks_parameters();
			// Only parameters whose type names ComponentFile or a ComponentFile array hold
			// uploaded files. Each stored value is parsed as a file id, so a non-numeric value
			// throws NumberFormatException out of the transaction callback.
			for(ScheduledTasksParametersTable taskParameter : taskParameters) {
				String type = taskParameter.getParameter_type();
				// Array types are matched by their JVM name, which has the form "[L" + element
				// class name + ";", so this must stay distinct from the single-file check below.
				if(type.equals(ComponentFile[].class.getName())) {
					List<String> values = scheduledTaskHelper.getParameterValues(taskParameter, isComponent);
					values.forEach(value -> {
						Long fileId = Long.parseLong(value);
						this.customFileService.deleteFile(fileId);	
					});
				}
				else if(type.equals(ComponentFile.class.getName())) {
					String value = scheduledTaskHelper.getParameterValue(taskParameter, isComponent);			
					Long fileId = Long.parseLong(value);
					this.customFileService.deleteFile(fileId);	
				}
			}

			// Delete task executions
			scheduledTaskExecutionsService.deleteScheduleTaskExecutions(taskId);
			
			// The task row goes only after its history, files and executions have been removed.
			ScheduledTasksTableDAO.delete(session, taskId);

			// Flushing pushes the task delete to the database first, so the category emptiness
			// check no longer counts this task.
			session.flush();
			if (category != null) {
				ScheduledTaskCategoryDAO.deleteIfEmpty(session, category.getId());
				// Invalidation keeps the cache from serving a translation for a category that may
				// just have been deleted.
				configElementTranslationsCache
						.invalidateTranslations(TranslatedConfigElementType.SCHEDULED_TASK_CATEGORY, category.getId());
			}
		});
		// Unscheduling and the component link removal run only after the transaction callback has
		// returned, outside the transaction.
		ScheduledTasksManager.getInstance().getScheduler().delete(taskId);
		
		ScheduledTaskComponentEntity taskComponent = scheduledTaskComponentService.findByScheduledTaskId(taskId);
		if(taskComponent != null) {
			scheduledTaskComponentService.delete(taskComponent);
		}
	}

	@Transactional
	public List<ScheduledTaskCategoryTranslation> getScheduledTaskCategoryTranslationsForLocale(Locale locale,
			String... joins) {
		return categoryTranslationDao.findByLocale(locale, joins);
	}

	@Transactional
	public void deleteScheduledTaskCategoryTranslationsForLocale(Locale locale) {
		// Translations are loaded and removed one at a time within the single transaction.
		categoryTranslationDao.findByLocale(locale).forEach(translation -> categoryTranslationDao.delete(translation));
	}

	/**
	 * categoryId is used only when the translation has no entity attached yet; an unknown id
	 * raises ServiceException. Returns whatever id the DAO save yields.
	 */
	@Transactional
	public Long addScheduledTaskCategoryTranslation(ScheduledTaskCategoryTranslation categoryTranslation,
			Long categoryId) {

		if (categoryTranslation.getTranslatedEntity() == null) {
			ScheduledTaskCategory category = ScheduledTaskCategoryDAO.get(categoryId);
			if (category == null) {
				throw new ServiceException(
						MessageHelper.getMessage("Kategoria_zadan_zaplanowanych_nie_istnieje", categoryId));
			} else {
				categoryTranslation.setTranslatedEntity(category);
			}
		}
		validateScheduledTaskCategoryTranslation(categoryTranslation);
		return categoryTranslationDao.save(categoryTranslation);
	}

	/**
	 * Both the category and the field type are required. A translation that already exists is
	 * rejected, and the category id is included in the message.
	 */
	private void validateScheduledTaskCategoryTranslation(ScheduledTaskCategoryTranslation categoryTranslation) {
		if (categoryTranslation.getTranslatedEntity() == null || categoryTranslation.getTranslatedFieldType() == null) {
			throw new ServiceException(MessageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
		} else {
			if (categoryTranslationDao.translationExists(categoryTranslation)) {
				throw new ServiceException(MessageHelper.getMessage(
						"Tlumaczenie_dla_kategorii_zadan_zaplanowanych_juz_istnieje",
						categoryTranslation.getTranslatedEntity().getId()));
			}
		}
	}

	@Transactional
	public void updateScheduledTaskCategoryTranslation(Long id, String newValue) {
		ScheduledTaskCategoryTranslation categoryTranslation = categoryTranslationDao.get(id);
		if (categoryTranslation == null) {
			throw new ServiceException(
					MessageHelper.getMessage("Tlumaczenie_kategorii_zadania_zaplanowanego_nie_istnieje", id));
		}
		categoryTranslation.setValue(newValue);
		// The new value is applied by merge without any validation, so any string, including an
		// empty one, is stored.
		categoryTranslationDao.merge(categoryTranslation);
	}

	@Transactional
	public void deleteScheduledTaskCategoryTranslation(Long id) {
		ScheduledTaskCategoryTranslation categoryTranslation = categoryTranslationDao.get(id);
		if (categoryTranslation == null) {
			throw new ServiceException(
					MessageHelper.getMessage("Tlumaczenie_kategorii_zadania_zaplanowanego_nie_istnieje", id));
		}
		categoryTranslationDao.delete(categoryTranslation);
	}

	@Transactional
	public String getScheduledTaskCategoryTranslation(Long entityId, TranslatedFieldType fieldType) {
		// Uses the locale bound to the current thread, such as the one set for the ongoing web
		// request.
		return getScheduledTaskCategoryTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
	}

	@Transactional
	public String getScheduledTaskCategoryTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
		// The database lookup is passed to the cache as a lambda for the given locale, element
		// type, id and field.
		return configElementTranslationsCache.getTranslation(locale,
				TranslatedConfigElementType.SCHEDULED_TASK_CATEGORY, entityId, fieldType,
				() -> getScheduledTaskCategoryTranslationFromBase(entityId, fieldType, locale));
	}

    @Transactional
    public void setRunOnceOnTask(Long taskId) {
        ScheduledTasksTable scheduledTask = ScheduledTasksTableDAO.get(taskId);
        // Switches the stored plan mode to RUN_ONCE and saves the row; the scheduler queue is left
        // untouched here.
        scheduledTask.setPlanMode(PlanMode.RUN_ONCE);
        ScheduledTasksTableDAO.save(scheduledTask);
    }

	private String getScheduledTaskCategoryTranslationFromBase(Long entityId, TranslatedFieldType fieldType,
			Locale locale) {
		// Rows are matched on the language code alone, so Locale "pl_PL" finds rows stored as
		// "pl". The field type is compared by its enum toString.
		String hqlQuery = "SELECT pt.value FROM ScheduledTaskCategoryTranslation pt WHERE pt.translatedEntity.id =:entityId AND pt.locale=:locale AND pt.translatedFieldType=:fieldType";

		Query query = queryExecutor.createQuery(hqlQuery);
		query.setParameter("entityId", entityId);
		query.setString("locale", locale.getLanguage());
		query.setString("fieldType", fieldType.toString());

		@SuppressWarnings("unchecked")
		List<String> results = query.list();

		// With no stored row, a category whose name is a key of defaultCategories gets that
		// entry's localized message, and any other category returns its name unchanged.
		if (results.isEmpty()) {
			ScheduledTaskCategory category = ScheduledTaskCategoryDAO.get(entityId);
			if (ScheduledTaskCategoryDAO.defaultCategories.keySet().contains(category.getName())) {
				return MessageHelper.getMessage(ScheduledTaskCategoryDAO.defaultCategories.get(category.getName()));
			} else {
				return category.getName();
			}
		} else {
			// If several rows match, the first one returned by the query wins.
			return results.get(0);
		}
	}

	/**
	 * Only NAME maps to a column, "p.name"; every other field type throws ServiceException.
	 */
	private String getScheduledTaskCategoryColumnNameForFieldType(TranslatedFieldType fieldType) {
		switch (fieldType) {
		case NAME:
			return "p.name";
		default:
			throw new ServiceException(
					"Wrong translated field type - " + fieldType.name() + " for ScheduledTaskCategory entity");
		}
	}

	/**
	 * The class is checked first; any exception there is logged and the method check still runs. A
	 * deprecated class returns true. Otherwise the method's deprecated flag decides, and a missing
	 * method or a lookup failure returns false.
	 */
	public boolean isScheduledTaskDeprecated(ScheduledTasksTable scheduledTask) {
		try {
			// Checking scheduled task class
			Optional<Class<?>> scheduledTaskClass = scheduledTaskMethodFinder
					.findScheduledTaskClass(scheduledTask.getClass_name());
			// An empty Optional means the class was not found and falls through to the method
			// check.
			if (scheduledTaskClass.isPresent() && isDeprecated(scheduledTaskClass.get())) {
				return true;
			}
		} catch (Exception e) {
			log.warn("Scheduled task class %s could not be found".formatted(scheduledTask.getClass_name()), e);
		}

		// Checking scheduled task method
		try {
			Optional<ScheduledTaskMethodDto> scheduledTaskMethod = scheduledTaskMethodFinder
					.findScheduledTaskMethod(scheduledTask, true);
			if (scheduledTaskMethod.isEmpty()) {
				return false;
			}
			return scheduledTaskMethod.get().getDeprecated();
		} catch (Exception e) {
			log.warn("Scheduled task method %s could not be found in class %s"
					.formatted(scheduledTask.getMethod_name(), scheduledTask.getClass_name()), e);
			return false;
		}

	}

	/**
	 * Two criteria are built because the list one carries ordering and paging. The count criteria
	 * repeat the same filter so the total covers every match. For example, query "kow" with limit
	 * 10 returns up to 10 users sorted by userName, plus the total number of matches.
	 */
	public CountedResult<User> findUsersByQuery(String query, Integer start, Integer limit) {
		DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
		criteria.addOrder(Order.asc("userName"));
		applyUsersByQueryRestrictions(criteria, query);
		List<User> users = userFinder.findByCriteria(criteria, start, limit);

		DetachedCriteria countCriteria = DetachedCriteria.forClass(User.class);
		applyUsersByQueryRestrictions(countCriteria, query);
		long total = userFinder.count(countCriteria);

		return new CountedResult<>(total, users);
	}

	/**
	 * A blank or null query adds no restriction, so every user matches. Otherwise a user matches
	 * when the text occurs, ignoring case, anywhere in userName, firstName or lastName.
	 */
	private void applyUsersByQueryRestrictions(DetachedCriteria criteria, String query) {
		if (StringUtils.isBlank(query)) {
			return;
		}
		Disjunction or = Restrictions.disjunction();
		or.add(Restrictions.ilike("userName", query, MatchMode.ANYWHERE));
		or.add(Restrictions.ilike("firstName", query, MatchMode.ANYWHERE));
		or.add(Restrictions.ilike("lastName", query, MatchMode.ANYWHERE));
		criteria.add(or);
	}

	private boolean isDeprecated(Class<?> clazz) {
		// Either the JDK Deprecated or the project's own Deprecated annotation counts.
		// isAnnotationPresent only sees annotations retained at runtime.
		return clazz.isAnnotationPresent(Deprecated.class)
				|| clazz.isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class);
	}

}
