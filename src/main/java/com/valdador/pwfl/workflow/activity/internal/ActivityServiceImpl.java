/*
 * Runs workflow activity operations against two stores: the Shark engine, reached through
 * ExecutionAdministration and WfActivity inside the Shark transaction supplied by sharkTxManager,
 * and the Hibernate-mapped activity tables, reached through the inherited DAO, QueryExecutor and
 * the current session. Lifecycle methods (open, suspend, resume, abort, change state) read the
 * engine's state string first and only then decide whether the transition applies, wrapping engine
 * failures in ServiceException. Suspend, resume and activity abort also reindex the activity
 * synchronously. Many query, count and delegation methods simply forward to ActivityFinder,
 * DelegatedActivityService or AdvancedActivityService inside a Spring transaction, while
 * openActivity additionally upserts an ActivatedTime record for the activity.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivatedTime;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityAcceptor;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityDao;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsNotSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingWrapper;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.TransitionNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.glowroot.agent.api.Instrumentation;
import org.hibernate.FetchMode;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Activity service implementation providing wide variety of activity operations
 * 
 */
@Slf4j
@Primary
@Service("activityService")
public class ActivityServiceImpl extends BaseFinderImpl<Activity, Long, ActivityDao> implements ActivityService {

	/**
	 * Performs the acceptance logic behind acceptActivity; this class adds only the Shark
	 * transaction boundary.
	 */
	@Autowired
	private ActivityAcceptor acceptor;

	/**
	 * Supplies getActivity and the list of opened activities that abort uses to choose between
	 * aborting the activity and aborting the whole process.
	 */
	@Autowired
	private ActivityFinder activityFinder;

	/**
	 * Executes the detached criteria built in getAssignments.
	 */
	@Autowired
	private QueryExecutor qu;

	/**
	 * Used only through abortProcess, when the activity being aborted is the last opened one in
	 * its process.
	 */
	@Autowired
	private ProcessService processService;

	/**
	 * Resolves the message keys for suspend and resume failures; abortActivity uses the static
	 * MessageHelper instead.
	 */
	@Autowired
	private MessageHelperBean messageHelper;

	/**
	 * Provides the current session for the native DELETE statements in deleteActivities.
	 */
	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * Target of every delegation read, add and delete method here.
	 */
	@Autowired
	private DelegatedActivityService delegatedActivityService;

	/**
	 * Target of all paged user lists, process definition id lists and counts near the end of the
	 * class.
	 */
	@Autowired
	private AdvancedActivityService advancedActivityService;

	/**
	 * Hands out the Shark transaction bound to the current call, so engine lookups and state
	 * changes in one method share it.
	 */
	@Autowired
	private SharkTransactionManager sharkTxManager;

	/**
	 * Sets the inherited type field to the entity class rather than the Activity interface.
	 */
	public ActivityServiceImpl() {
		this.type = ActivityEntity.class;
	}

	/**
	 * Setter injection fills the inherited dao field, which deleteActivities and
	 * getOpenActivitiesForProcess use directly.
	 */
	@Autowired
	public void setDao(ActivityDao dao) {
		this.dao = dao;
	}

	/**
	 * Upserts one ActivatedTime row keyed only by activity id: the first open creates it, and
	 * every later call overwrites the time with the current moment, so reopening an already
	 * running activity still refreshes it.
	 */
	private void setActivatedTime(final String activityId) {

		// The generic service is fetched from ServiceFactory on every call rather than injected.
		CustomService<ActivatedTime, Long> service = ServiceFactory.getCustomService(ActivatedTime.class, Long.class);

		// A null result means the activity has never been opened through openActivity, so a new
		// record is built and saved; otherwise the existing one is updated in place.
		ActivatedTime at = service.getByField("activityId", activityId);
		if (at == null) {
			at = new ActivatedTime();
			at.setActivatedTime(new Date());
			at.setActivityId(activityId);

			service.save(at);
		}
		else {
			at.setActivatedTime(new Date());
			service.update(at);
		}
	}

	/**
	 * Looks for activity
	 * 
	 * @param processId Identifier for Workflow Process
	 * @param activityId Identifier for Workflow Process Activity
	 * @param joins associations to fetch with the activity
	 * @return Activity object
	 */
	@Override
	@Transactional
	public Activity getActivity(String processId, String activityId, String... joins) {
		return activityFinder.getActivity(processId, activityId, joins);
	}

	/**
	 * Retrieves an activity delegation for the specified activity id and
	 * delegated user name
	 * 
	 * @param activityId - the activity id
	 * @param delegatedUserName - the name of delegated user
	 * 
	 * @return activity delegation
	 */
	@Override
	@Transactional
	public DelegatedActivity getActivityDelegation(String activityId, String delegatedUserName) {
		return delegatedActivityService.getActivityDelegation(activityId, delegatedUserName);
	}

	@Override
	@Transactional
	public List<DelegatedActivity> getActivityDelegations(String activityId, String delegatedUserName) {
		return delegatedActivityService.getActivityDelegations(activityId, delegatedUserName);
	}

	@Override
	public List<DelegatedActivity> getActivityDelegations(String activityId) {
		return delegatedActivityService.getActivityDelegations(activityId);
	}

	/**
	 * Checks, if specified user is assigned to specified activity.
	 * 
	 * @param ea execution administration used for the lookup
	 * @param processId process identifier
	 * @param activityId activity identifier
	 * @param userName name of the user to check
	 * @return true if user is assigned to activity
	 */
	private boolean doesUserIsAssignedToActivity(ExecutionAdministration ea, String processId, String activityId, String userName) {

		// Both the resource lookup and the assignment lookup below run in this same Shark
		// transaction.
		SharkTransaction sharkTransaction = sharkTxManager.getSharkTransaction();
		try {
			WfResource newResourcer = ea.getResource(sharkTransaction, userName);
			WfAssignment currentAssignment = SharkFunctions.GetWfAssignment(sharkTransaction, ea, processId, activityId, userName);
			// Returns false when the user has no assignment on this activity, or when the user's
			// resource is not a member of that assignment; if the assignment exists but the
			// resource is null, the resulting NullPointerException is turned into a
			// ServiceException by the catch below.
			if (currentAssignment == null || !newResourcer.is_member_of_work_items(sharkTransaction, currentAssignment)) {
				return false;
			}

			return true;
		}
		catch (Exception e) {
			// Any engine failure during the check becomes an unchecked ServiceException rather
			// than a false result.
			throw new ServiceException(e);
		}
	}

	// overloads ignoring domain and password, delegating to openActivity(userName, processId, activityId)
	@Override
	@SharkTransactional
	public void openActivity(String userName, String userPassword, String processId, String activityId) throws UserIsNotAssignedToActivityException,
			ActivityAlreadyCompletedException, ActivityIsSuspendedException {
		openActivity(userName, processId, activityId);
	}

	@Override
	@SharkTransactional
	public void openActivity(String domain, String userName, String userPassword, String processId, String activityId)
			throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException {
		openActivity(userName, processId, activityId);
	}

	/**
	 * Steps run in a fixed order: assignment check, activity lookup, suspension check, switch to
	 * open.running, then recording the activation time, so an unassigned user is rejected even
	 * when the activity is already finished.
	 */
	@Override
	@SharkTransactional
	public void openActivity(String userName, String processId, String activityId) throws UserIsNotAssignedToActivityException,
			ActivityAlreadyCompletedException, ActivityIsSuspendedException {
		SharkTransaction sharkTransaction = sharkTxManager.getSharkTransaction();

		try {
			// Builds an administration object for this user, unlike the other methods, which use
			// SharkUtils.getExecutionAdministration().
			ExecutionAdministration ea = SharkUtils.createExecutionAdministration(userName);

			if (!doesUserIsAssignedToActivity(ea, processId, activityId, userName)) {
				throw new UserIsNotAssignedToActivityException("Użytkownik: " + userName + " nie może wykonać zadania [" + activityId
						+ "] z procesu [" + processId + "] , ponieważ nie jest do niego przypisany.");
			}

			WfActivity wfActivity = null;
			// The ActivityAlreadyCompletedException thrown for a null activity is itself caught by
			// the catch below and replaced by an identical one, and any other lookup error is
			// reported the same way, so callers cannot tell an engine error from a completed
			// activity.
			try {
				wfActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
				if (wfActivity == null) {
					throw new ActivityAlreadyCompletedException("Zadanie [" + activityId + "] z procesu [" + processId + "] zostało już zaakceptowane");
				}
			}
			catch (Exception e) {
				throw new ActivityAlreadyCompletedException("Zadanie [" + activityId + "] z procesu [" + processId + "] zostało już zaakceptowane");
			}

			final String activityState = wfActivity.state(sharkTransaction);

			// Exact, case-sensitive match on the suspended state; any other open state, such as a
			// not-yet-started one, continues to the state change.
			if (activityState.compareTo("open.not_running.suspended") == 0) {
				throw new ActivityIsSuspendedException("Użytkownik: " + userName + " nie może wykonać zadania [" + activityId + "] z procesu ["
						+ processId + "] gdyż jest ono zawieszone");
			}

			/** ZMIANA STANU NA OPEN.RUNNING */
			if (activityState.compareToIgnoreCase("open.running") != 0) {
				// Runs only when the current state is not open.running in any letter case; for
				// example, an activity in open.not_running.not_started is moved to open.running,
				// while one already running skips the engine call and only has its activation time
				// refreshed.
				log.info("Zmieniam status zadania na OPEN");
				try {
					wfActivity.change_state(sharkTransaction, "open.running");
					log.info("Status zadania został zmieniony pomyślnie");
				}
				catch (Exception e) {
					log.error("Błąd podczas zmiany statusu zadania [{}] z procesu [{}] : ", activityId, processId, e);
					// This ServiceException is not one of the three rethrown types, so the
					// catch-all below logs it a second time and wraps it in another
					// ServiceException.
					throw new ServiceException(e);
				}
			}
			// Sets access time to Activity
			this.setActivatedTime(activityId);
		}
		catch (UserIsNotAssignedToActivityException e) {
			// The three declared exceptions are rethrown unchanged so the catch-all below does not
			// wrap them in ServiceException.
			throw e;
		}
		catch (ActivityAlreadyCompletedException e) {
			throw e;
		}
		catch (ActivityIsSuspendedException e) {
			throw e;
		}
		catch (Exception e) {
			// Catches everything else, including a ServiceException from the assignment check or
			// from setActivatedTime, and wraps it after logging.
			log.error("Nieznany błąd przy uruchamianiu zadania [{}] z procesu [{}] : ", activityId, processId, e);
			throw new ServiceException(e);
		}
	}

	@Override
	@SharkTransactional
	@Instrumentation.TraceEntry(timer = "Getting activity context", message = "Getting activity context [{{1}}]")
	public Map<String, Object> getActivityContext(String processId, String activityId) {
		// Stays null only on the error path, which throws instead of returning, so a normal return
		// carries the engine's map as received.
		Map<String, Object> context = null;
		SharkTransaction st = sharkTxManager.getSharkTransaction();
		try {
			WfActivity wfActivity = SharkUtils.getExecutionAdministration().getActivity(st, processId, activityId);
			// The map comes from process_context, so it holds the variables of the whole process
			// reached through this activity.
			context = wfActivity.process_context(st);
		}
		catch (Exception e) {
			throw new ServiceException("Nie udało się pobrać kontekstu mapy zadania [" + activityId + "] z procesu [" + processId + "] : ", e);
		}
		return context;
	}

	@Override
	@SharkTransactional
	@Instrumentation.TraceEntry(timer = "Setting activity context", message = "Setting activity context [{{1}}]")
	public void setActivityContext(String processId, String activityId, Map<String, Object> activityContext) {
		SharkTransaction st = sharkTxManager.getSharkTransaction();
		try {
			WfActivity wfActivity = SharkUtils.getExecutionAdministration().getActivity(st, processId, activityId);
			// The given map is passed to the engine unchanged within the current Shark
			// transaction; a missing activity or a rejected update both surface as
			// ServiceException.
			wfActivity.set_process_context(st, activityContext);
		}
		catch (Exception e) {
			throw new ServiceException("Nie udało się ustawić kontekst mapy zadania [" + activityId + "] z procesu [" + processId + "] : ", e);
		}
	}

	/**
	 * Adds an activity delegation if the delegation meets the conditions
	 * 
	 * @param da - the activity delegation to be added to the database
	 */
	@Override
	@Transactional
	public void addActivityDelegation(DelegatedActivity da) {
		delegatedActivityService.addActivityDelegation(da);
	}

	/**
	 * Deletes a delegation activity from the database
	 * 
	 * @param da - the activity delegation to be removed
	 */
	@Override
	@Transactional
	public void deleteActivityDelegation(DelegatedActivity da) {
		delegatedActivityService.deleteActivityDelegation(da);
	}

	@Override
	@Transactional
	public List<String> getAssignments(String processId, String activityId) {
		// Joins assignment rows to their activity and returns only the userName column; the filter
		// uses the activity id alone, and no distinct projection is applied, so repeated rows
		// yield repeated names.
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityAssignment.class);
		dc.createAlias("activity", "activity");
		dc.add(Restrictions.eq("activity.activityId", activityId));
		dc.setProjection(Projections.property("userName"));
		return qu.findByCriteria(dc);
	}

	@Override
	@SharkTransactional
	public void acceptActivity(AcceptationDefinition definition) {
		// Only adds the Shark transaction boundary around the acceptor.
		acceptor.acceptActivity(definition);
	}

	@Override
	public String getActivityName(String processDefId, String activityDefId) {
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		if (wp == null) {
			// An unknown process definition id yields null rather than an exception.
			return null;
		}

		// Fully qualified so it does not clash with the imported Activity interface; an unknown
		// activity definition id also yields null.
		org.enhydra.shark.xpdl.elements.Activity act = wp.getActivity(activityDefId);
		if (act == null) {
			return null;
		}

		return act.getName();
	}

	@Override
	@SharkTransactional
	public void changeState(final String processId, final String activityId, final ActivityState state) {
		// Any failure, including a rejected transition, propagates as ServiceException;
		// changeStateIfPossible is the variant that tolerates rejection.
		changeState(sharkTxManager.getSharkTransaction(), processId, activityId, state);
	}

	@Override
	@SharkTransactional
	public boolean changeStateIfPossible(final String processId, final String activityId, final ActivityState state) {
		try {
			changeState(sharkTxManager.getSharkTransaction(), processId, activityId, state);
			return true;
		}
		catch (ServiceException e) {
			// The private changeState wraps the engine exception directly, so the cause is the
			// engine's own exception; only TransitionNotAllowed becomes false, and every other
			// failure is rethrown.
			Throwable cause = e.getCause();
			if (cause instanceof TransitionNotAllowed) {
				log.info("Cannot change state for activity [{}]. {}", activityId, cause.getMessage());
				return false;
			}
			else {
				throw e;
			}
		}
	}

	@Override
	public void abort(String processId, String activityId) {
		List<Activity> openedActivities = activityFinder.findOpenedActivities(processId);

		if ((openedActivities.size() == 1) && openedActivities.get(0).getActivityId().equals(activityId)) {
			log.info("Aborting activity [{}] is the only one in process, so process will be aborted too.", activityId);
			abortProcess(processId);
		}
		else {
			abortActivity(processId, activityId);
		}
	}

	@Override
	@Transactional
	public void deleteActivities(List<Activity> activities) {
		// An empty list deletes nothing; each activity's rows are removed one activity at a time
		// within the single surrounding transaction.
		for (Activity activity : activities) {
			// rows referencing the activity are removed before the activity itself
			String activityDataQuery = "DELETE FROM activitydata WHERE activity = :activity";
			SQLQuery sqlActivityDataQuery = sessionFactory.getCurrentSession().createSQLQuery(activityDataQuery);
			sqlActivityDataQuery.setLong("activity", activity.getObjectId());
			String deadlineQuery = "DELETE FROM deadlines WHERE activity = :activity";
			SQLQuery sqlDeadlineQuery = sessionFactory.getCurrentSession().createSQLQuery(deadlineQuery);
			sqlDeadlineQuery.setLong("activity", activity.getObjectId());

			// Both native statements run in the session bound to this method's transaction before
			// the DAO removes the activity row, so all three deletes commit or roll back together.
			sqlActivityDataQuery.executeUpdate();
			sqlDeadlineQuery.executeUpdate();
			dao.delete(activity);
		}
	}

	@Override
	public void suspendActivity(String activityId, String processId) throws ActivityAlreadyCompletedException {
		// Passing false makes the suspended activity be reindexed immediately.
		suspendActivity(activityId, processId, false);
	}

	@Override
	public void suspendActivity(String activityId, String processId, boolean group) throws ActivityAlreadyCompletedException {
		WfActivity wfActivity;
		boolean isActivityOpen;

		try {
			wfActivity = SharkUtils.getExecutionAdministration().getActivity(processId, activityId);
			isActivityOpen = wfActivity.state().startsWith("open");
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			// A lookup failure is reported with the localized suspend-failure message, and the
			// original exception is kept as the cause.
			throw new ServiceException(messageHelper.getMessage("activity.suspend.failure.message"), e);
		}

		log.info("Suspending activity:" + activityId + " in process:" + processId);

		if (isActivityOpen) {
			try {
				log.info("Suspending activity");
				wfActivity.suspend();

				// When group is true the synchronous reindex is skipped; otherwise a failing
				// reindex after a successful suspend is also reported as a suspend failure.
				if (!group) {
					ActivityIndexingWrapper.get().indexSync(processId, activityId, true, false);
				}
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new ServiceException(messageHelper.getMessage("activity.suspend.failure.message"), e);
			}
		}
		else {
			log.info("Nie można zawiesić zadania które się zakończyło.");
			// Closed states end here with an exception that carries no message.
			throw new ActivityAlreadyCompletedException();
		}
	}

	@Override
	public void resumeActivity(String activityId, String processId) throws ActivityIsNotSuspendedException {
		// Passing false makes the resumed activity be reindexed immediately.
		resumeActivity(activityId, processId, false);
	}

	@Override
	public void resumeActivity(String activityId, String processId, boolean group) throws ActivityIsNotSuspendedException {
		WfActivity wfActivity;
		boolean isActivitySuspended;

		try {
			wfActivity = SharkUtils.getExecutionAdministration().getActivity(processId, activityId);
			isActivitySuspended = wfActivity.state().equals("open.not_running.suspended");
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ServiceException(messageHelper.getMessage("activity.resume.failure.message"), e);
		}

		log.info("Resuming activity:" + activityId + " in process:" + processId);

		if (isActivitySuspended) {
			try {
				log.info("Resuming activity");
				wfActivity.resume();

				// As with suspension, group true skips the reindex, and a reindex failure is
				// reported as a resume failure.
				if (!group) {
					ActivityIndexingWrapper.get().indexSync(processId, activityId, true, false);
				}
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
				throw new ServiceException(messageHelper.getMessage("activity.resume.failure.message"), e);
			}
		}
		else {
			log.info("Nie można przywrocic zadania które nie jest zawieszone.");
			throw new ActivityIsNotSuspendedException();
		}
	}

	private void abortProcess(String processId) {
		// The false flag is passed through to the process service unchanged.
		processService.abort(processId, false);
	}

	private void abortActivity(String processId, String activityId) {
		// Unlike suspendActivity, a closed activity is only logged and no exception is thrown; an
		// open one is aborted and then reindexed.
		try {
			WfActivity wfActivity = SharkUtils.getExecutionAdministration().getActivity(processId, activityId);
			if (wfActivity.state().startsWith("open")) {
				log.info("Aborting activity.");

				wfActivity.abort();
				ActivityIndexingWrapper.get().indexSync(processId, activityId, true, false);
			}
			else {
				log.info("Nie można anulować zadania które nie jest uruchomione lub się zakończyło.");
			}
		}
		catch (Exception e) {
			// Every failure, including one from reindexing, is wrapped; the localized pattern
			// receives activityId first and processId second.
			throw new ServiceException(String.format(MessageHelper.getMessage("Nie_udalo_sie_anulowac_aktywnosci"), activityId, processId), e);
		}
	}

	/**
	 * Compares the engine's current state string with the one SharkUtils maps from the requested
	 * ActivityState and calls change_state only when they differ, so asking for the current state
	 * does nothing; every exception, TransitionNotAllowed included, is wrapped directly as the
	 * cause of a ServiceException.
	 */
	private void changeState(SharkTransaction st, final String processId, final String activityId, final ActivityState state) {
		try {
			WfActivity wfActivity = SharkUtils.getExecutionAdministration().getActivity(st, processId, activityId);

			String activityState = wfActivity.state(st);

			if (!activityState.equals(SharkUtils.getSharkState(state))) {
				wfActivity.change_state(st, SharkUtils.getSharkState(state));
			}
		}
		catch (Exception e) {
			throw new ServiceException("Nie udało się zmienić statusu zadania [" + activityId + "] z procesu [" + processId + "] : ", e);
		}
	}

	@Override
	@Transactional
	public List<Activity> getOpenActivitiesForProcess(String processId) {
		// Selects entities of one process whose state name starts with open, and fetches the
		// process and its definition in the same query.
		DetachedCriteria criteria = DetachedCriteria.forClass(ActivityEntity.class);
		criteria.add(Restrictions.eq("processId", processId));
		criteria.setFetchMode("process.processDefinition", FetchMode.JOIN);
		criteria.setFetchMode("process", FetchMode.JOIN);
		// The reassigned criteria points at the activityState association, but it shares the root
		// query, so handing it to the DAO still runs the whole query with all restrictions.
		criteria = criteria.createCriteria("activityState");
		criteria.add(Restrictions.like("name", "open%"));
		return dao.findByCriteria(criteria);
	}

	@Override
	@Transactional
	public CountedResult<UserActivity> getOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,
			String sortBy, SortDirection sortDirection) {
		// start, limit, sortBy and sortDirection are forwarded unchanged, so how nulls or
		// out-of-range paging are handled is decided in AdvancedActivityService.
		return advancedActivityService.getOpenActivitiesAssignedToUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}

	@Override
	@Transactional
	public CountedResult<UserActivity> getNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,
			String sortBy, SortDirection sortDirection) {
		return advancedActivityService.getNewActivitiesAssignedToUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}

	@Override
	@Transactional
	public CountedResult<UserActivity> getRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,
			String sortBy, SortDirection sortDirection) {
		return advancedActivityService.getRunningActivitiesAssignedToUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}

	@Override
	@Transactional
	public CountedResult<UserActivity> getWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,
			String sortBy, SortDirection sortDirection) {
		return advancedActivityService.getWaitingToStartActivitiesAssignedToUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}

	@Override
	@Transactional
	public CountedResult<UserActivity> getActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		return advancedActivityService.getActivitiesInSubstitutionAssignedToUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}

	@Override
	@Transactional
	public CountedResult<UserActivity> getOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		return advancedActivityService.getOpenActivitiesWithExceededDeadlineAssignedToUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}

	@Override
	@Transactional
	public CountedResult<FinishedUserActivity> getAllFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,
			String sortBy, SortDirection sortDirection) {
		// The finished-activity lists return FinishedUserActivity rows instead of UserActivity,
		// with the same paging and sorting parameters.
		return advancedActivityService.getAllFinishedActivitiesForUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}

	@Override
	@Transactional
	public CountedResult<FinishedUserActivity> getFailedFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start, Integer limit,
			String sortBy, SortDirection sortDirection) {
		return advancedActivityService.getFailedFinishedActivitiesForUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}

	@Override
	@Transactional
	public CountedResult<FinishedUserActivity> getSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		return advancedActivityService.getSuccessfulFinishedActivitiesForUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}

	@Override
	@Transactional
	public CountedResult<FinishedUserActivity> getProcessingFinishedActivitiesForUser(String userName, List<String> processDefinitionIds, Integer start,
			Integer limit, String sortBy, SortDirection sortDirection) {
		return advancedActivityService.getProcessingFinishedActivitiesForUser(userName, processDefinitionIds, start, limit, sortBy, sortDirection);
	}

	@Override
	@Transactional
	public List<String> getProcessDefIdsForOpenActivitiesAssignedToUser(String userName) {
		// The process definition id lists take only the user name, with no paging or definition
		// filter.
		return advancedActivityService.getProcessDefIdsForOpenActivitiesAssignedToUser(userName);
	}

	@Override
	@Transactional
	public List<String> getProcessDefIdsForNewActivitiesAssignedToUser(String userName) {
		return advancedActivityService.getProcessDefIdsForNewActivitiesAssignedToUser(userName);
	}

	@Override
	@Transactional
	public List<String> getProcessDefIdsForRunningActivitiesAssignedToUser(String userName) {
		return advancedActivityService.getProcessDefIdsForRunningActivitiesAssignedToUser(userName);
	}

	@Override
	@Transactional
	public List<String> getProcessDefIdsForWaitingToStartActivitiesAssignedToUser(String userName) {
		return advancedActivityService.getProcessDefIdsForWaitingToStartActivitiesAssignedToUser(userName);
	}

	@Override
	@Transactional
	public List<String> getProcessDefIdsForActivitiesInSubstitutionAssignedToUser(String userName) {
		return advancedActivityService.getProcessDefIdsForActivitiesInSubstitutionAssignedToUser(userName);
	}

	@Override
	@Transactional
	public List<String> getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser(String userName) {
		return advancedActivityService.getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser(userName);
	}

	@Override
	@Transactional
	public List<String> getProcessDefIdsForAllFinishedActivities(String userName) {
		return advancedActivityService.getProcessDefIdsForAllFinishedActivities(userName);
	}

	@Override
	@Transactional
	public List<String> getProcessDefIdsForFailedFinishedActivities(String userName) {
		return advancedActivityService.getProcessDefIdsForFailedFinishedActivities(userName);
	}

	@Override
	@Transactional
	public List<String> getProcessDefIdsForSuccessfulFinishedActivities(String userName) {
		return advancedActivityService.getProcessDefIdsForSuccessfulFinishedActivities(userName);
	}

	@Override
	@Transactional
	public List<String> getProcessDefIdsForProcessingFinishedActivities(String userName) {
		return advancedActivityService.getProcessDefIdsForProcessingFinishedActivities(userName);
	}

	@Override
	@Transactional
	public long countOpenActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
		// The count methods take the same user and definition filter as the matching list methods,
		// but no paging or sorting.
		return advancedActivityService.countOpenActivitiesAssignedToUser(userName, processDefinitionIds);
	}

	@Override
	@Transactional
	public long countNewActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
		return advancedActivityService.countNewActivitiesAssignedToUser(userName, processDefinitionIds);
	}

	@Override
	@Transactional
	public long countRunningActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
		return advancedActivityService.countRunningActivitiesAssignedToUser(userName, processDefinitionIds);
	}

	@Override
	@Transactional
	public long countWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefinitionIds) {
		return advancedActivityService.countWaitingToStartActivitiesAssignedToUser(userName, processDefinitionIds);
	}

	@Override
	@Transactional
	public long countActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefinitionIds) {
		return advancedActivityService.countActivitiesInSubstitutionAssignedToUser(userName, processDefinitionIds);
	}

	@Override
	@Transactional
	public long countOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefinitionIds) {
		return advancedActivityService.countOpenActivitiesWithExceededDeadlineAssignedToUser(userName, processDefinitionIds);
	}

	@Override
	@Transactional
	public long countAllFinishedActivitiesForUser(String userName, List<String> processDefinitionIds) {
		return advancedActivityService.countAllFinishedActivitiesForUser(userName, processDefinitionIds);
	}

	@Override
	@Transactional
	public long countFailedFinishedActivitiesForUser(String userName, List<String> processDefinitionIds) {
		return advancedActivityService.countFailedFinishedActivitiesForUser(userName, processDefinitionIds);
	}

	@Override
	@Transactional
	public long countSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefinitionIds) {
		return advancedActivityService.countSuccessfulFinishedActivitiesForUser(userName, processDefinitionIds);
	}

	@Override
	@Transactional
	public long countProcessingFinishedActivitiesForUser(String userName, List<String> processDefinitionIds) {
		// Last of the pass-through counts; like the others it adds only the Spring transaction
		// boundary.
		return advancedActivityService.countProcessingFinishedActivitiesForUser(userName, processDefinitionIds);
	}

}
