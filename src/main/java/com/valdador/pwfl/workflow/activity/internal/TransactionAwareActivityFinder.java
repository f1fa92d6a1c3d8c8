/*
 * Routes every ActivityFinder query to one of two injected finders, one qualified "activityFinder"
 * and one qualified "sharkActivityFinder", through the inherited delegate() method of
 * TransactionDelegateService. Spring injects both finders and a SharkTransactionManager, then
 * calls afterPropertiesSet, which hands all three to the base class; which finder answers a call
 * is decided there, not in this class. Each query method passes its arguments unchanged to the
 * finder returned by delegate() and returns that result as is. Paging, null handling, joins and
 * exceptions therefore follow that finder's rules, and no query method keeps state or adds checks
 * of its own.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.EntityScroll;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.TransactionDelegateService;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The bean name lets other beans ask for this finder by qualifier. Because this class also
 * implements ActivityFinder, the two finders it wraps must be injected by their own qualifiers
 * rather than by type alone.
 */
@Service("transactionAwareActivityFinder")
@Provides(ActivityFinder.class)
public class TransactionAwareActivityFinder
    extends TransactionDelegateService< ActivityFinder > implements ActivityFinder, InitializingBean {

  /**
   * Finder injected under the "activityFinder" qualifier. Its only use in this class is as the
   * first argument to setProperties, so its role depends on that method's parameter order in the
   * base class.
   */
  @Autowired
  @Qualifier("activityFinder")
  private ActivityFinder hibernate;
  /**
   * Second finder, under "sharkActivityFinder", passed second to setProperties. Swapping the two
   * fields in that call would swap the roles the base class gives them.
   */
  @Autowired
  @Qualifier("sharkActivityFinder")
  private ActivityFinder shark;
  /**
   * Transaction manager handed to the base class along with the finders; this class never calls it
   * directly.
   */
  @Autowired
  private SharkTransactionManager transactionManager;

  /**
   * Spring runs this after all three fields are autowired, so none of them is unset when passed
   * on. The base class receives them only here, so any call made before Spring finishes
   * initializing this bean reaches delegate() before setProperties has run.
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    setProperties(hibernate, shark, transactionManager);
  }

  /**
   * Start and limit go through unchanged, null included. Whether a null bound means no paging is
   * up to the chosen finder.
   */
  @Override
  public List< Activity > findByCriteria(DetachedCriteria dc, Integer start, Integer limit) {
    return delegate().findByCriteria(dc, start, limit);
  }

  @Override
  public List< Activity > findByCriteria(DetachedCriteria dc) {
    // Same query without paging bounds; the whole match list comes back from whichever finder
    // delegate() returns for this call.
    return delegate().findByCriteria(dc);
  }

  @Override
  public Activity get(Long id) {
    // delegate() is called anew on every method call and its result is not kept, so each call gets
    // whatever finder the base class returns at that moment.
    return delegate().get(id);
  }

  @Override
  public Activity get(Long id, String... joins) {
    // A call such as get(id) with no joins resolves to the one-argument overload above, not to
    // this one, because Java prefers the non-varargs match.
    return delegate().get(id, joins);
  }

  @Override
  public List< Activity > getAll(String... joins) {
    // Called with no joins, this receives a zero-length array, which is passed on as is rather
    // than replaced by null.
    return delegate().getAll(joins);
  }

  @Override
  public List< Activity > getAll(Integer start, Integer limit, String... joins) {
    return delegate().getAll(start, limit, joins);
  }

  @Override
  public long count(DetachedCriteria dc) {
    return delegate().count(dc);
  }

  @Override
  public long countAll() {
    return delegate().countAll();
  }

  /**
   * The returned EntityScroll comes straight from the chosen finder; this class neither wraps it
   * nor closes it.
   */
  @Override
  public EntityScroll< Activity > scrollByCriteria(DetachedCriteria dc) {
    return delegate().scrollByCriteria(dc);
  }

  @Override
  public EntityScroll< Activity > scrollByCriteria(DetachedCriteria dc, Integer start,
      Integer limit) {
    return delegate().scrollByCriteria(dc, start, limit);
  }

  @Override
  public Activity findOneByProperty(String property, Object value, String... joins) {
    return delegate().findOneByProperty(property, value, joins);
  }

  @Override
  public List< Activity > findByProperty(String property, Object value, Integer start,
      Integer limit, String... joins) {
    return delegate().findByProperty(property, value, start, limit, joins);
  }

  @Override
  public Activity findOne(DetachedCriteria dc) {
    return delegate().findOne(dc);
  }

  /**
   * Two ways to get a page plus its total: an explicit sorter, start and limit here, or a
   * Pagination object in the next overload. Neither form is converted into the other before
   * forwarding.
   */
  @Override
  public CountedResult< Activity > getCountedResult(DetachedCriteria dc, Sorter sorter,
      Integer start, Integer limit) {
    return delegate().getCountedResult(dc, sorter, start, limit);
  }

  @Override
  public CountedResult< Activity > getCountedResult(DetachedCriteria dc, Pagination pagination) {
    return delegate().getCountedResult(dc, pagination);
  }

  /**
   * The unpaged user lookup returns a plain List, while the paged overload below returns a
   * CountedResult holding the page and its count.
   */
  @Override
  public List< Activity > findActivitiesAssignedToUser(String userName, String... joins) {
    return delegate().findActivitiesAssignedToUser(userName, joins);
  }

  @Override
  public CountedResult< Activity > findActivitiesAssignedToUser(String userName, Integer start,
      Integer limit, String... joins) {
    return delegate().findActivitiesAssignedToUser(userName, start, limit, joins);
  }

  @Override
  public CountedResult< Activity > findMobileActivitiesForUser(String userName, Integer start,
      Integer limit) {
    return delegate().findMobileActivitiesForUser(userName, start, limit);
  }

  @Override
  public List< Activity > findActivitiesAssignedToUserFromProcess(String userName, String processId,
      String... joins) {
    return delegate().findActivitiesAssignedToUserFromProcess(userName, processId, joins);
  }

  @Override
  public List< Activity > findActivitiesAssignedToUserFromSubprocessesByProcess(String userName,
      String processId, String... joins) {
    return delegate().findActivitiesAssignedToUserFromSubprocessesByProcess(userName, processId,
        joins);
  }

  @Override
  public Activity getActivity(String processId, String activityId, String... joins) {
    return delegate().getActivity(processId, activityId, joins);
  }

  /**
   * Unlike getActivity above, this returns an Optional. The Optional is built by the chosen
   * finder, not here.
   */
  @Override
  public Optional< Activity > findActivity(String processId, String activityId, String... joins) {
    return delegate().findActivity(processId, activityId, joins);
  }

  @Override
  public List< Activity > findClosedActivities(String processId) {
    return delegate().findClosedActivities(processId);
  }

  @Override
  public List< Activity > findOpenedActivities(String processId) {
    return delegate().findOpenedActivities(processId);
  }

  @Override
  public List< Activity > findNextActivities(String processId, String activityId) {
    return delegate().findNextActivities(processId, activityId);
  }

  @Override
  public List< Activity > findByProcessId(String processId, String... joins) {
    return delegate().findByProcessId(processId, joins);
  }

  @Override
  public List< Activity > findByProcessIds(List< String > processIds, String... joins) {
    return delegate().findByProcessIds(processIds, joins);
  }

  @Override
  public Activity findLastActivity(String processId) {
    return delegate().findLastActivity(processId);
  }

  @Override
  public Activity findLastOpenActivity(String processId) {
    return delegate().findLastOpenActivity(processId);
  }

  @Override
  public Activity findLastActivityOfType(String processId, String activityDefinitionId) {
    return delegate().findLastActivityOfType(processId, activityDefinitionId);
  }

  @Override
  public CountedResult< Activity > findActivitiesExecutedByUser(String userName, Integer start,
      Integer limit, String... joins) {
    return delegate().findActivitiesExecutedByUser(userName, start, limit, joins);
  }

  @Override
  public List< Activity > findActivitiesExecutedByUserFromProcess(String userName, String processId,
      String... joins) {
    return delegate().findActivitiesExecutedByUserFromProcess(userName, processId, joins);
  }

  @Override
  public Activity findPreviousActivity(String processId, String activityId) {
    return delegate().findPreviousActivity(processId, activityId);
  }

  @Override
  public List< Activity > findActivities(String processDefId, String activityDefId,
      List< ActivityState > states, String... joins) {
    return delegate().findActivities(processDefId, activityDefId, states, joins);
  }

  /**
   * sortBy is a raw string handed on without checks, so which property names are accepted and how
   * an unknown one is treated is decided by the chosen finder.
   */
  @Override
  public CountedResult< UserActivity > findActivitiesAssignedToUserForProcessDefinitions(
      String userName, List< ActivityState > activityStates, List< String > processDefinitionIds,
      Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
    return delegate().findActivitiesAssignedToUserForProcessDefinitions(userName, activityStates,
        processDefinitionIds, start, limit, sortBy, sortDirection);
  }

  @Override
  public CountedResult< UserActivity > findNewActivitiesAssignedToUserForProcessDefinitions(
      String userName, List< ActivityState > activityStates, List< String > processDefinitionIds,
      Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
    return delegate().findNewActivitiesAssignedToUserForProcessDefinitions(userName, activityStates,
        processDefinitionIds, start, limit, sortBy, sortDirection);
  }

  @Override
  public CountedResult< UserActivity > findActivitiesInSubstitutionForUserForProcessDefinitions(
      String userName, List< ActivityState > activityStates, List< String > processDefinitionIds,
      Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
    return delegate().findActivitiesInSubstitutionForUserForProcessDefinitions(userName,
        activityStates, processDefinitionIds, start, limit, sortBy, sortDirection);
  }

  @Override
  public CountedResult< UserActivity > findActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions(
      String userName, List< ActivityState > activityStates, List< String > processDefinitionIds,
      Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
    return delegate()
        .findActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions(userName,
            activityStates, processDefinitionIds, start, limit, sortBy, sortDirection);
  }

  /**
   * Finished activities are filtered by a single ActivityStatusType instead of a list of
   * ActivityState values, the same filter used by the process-id and count methods for finished
   * activities below.
   */
  @Override
  public CountedResult< FinishedUserActivity > findFinishedActivitiesForUserForProcessDefinitions(
      String userName, ActivityStatusType activityStatus, List< String > processDefinitionIds,
      Integer start, Integer limit, String sortBy, SortDirection sortDirection) {
    return delegate().findFinishedActivitiesForUserForProcessDefinitions(userName, activityStatus,
        processDefinitionIds, start, limit, sortBy, sortDirection);
  }

  /**
   * This and the next four methods return process definition ids as strings. Their ordering and
   * any repeated ids come from the chosen finder, since nothing here sorts or removes duplicates.
   */
  @Override
  public List< String > findProcessDefIdsForOpenActivities(String userName,
      List< ActivityState > activityStates) {
    return delegate().findProcessDefIdsForOpenActivities(userName, activityStates);
  }

  @Override
  public List< String > findProcessDefIdsForNewActivities(String userName,
      List< ActivityState > activityStates) {
    return delegate().findProcessDefIdsForNewActivities(userName, activityStates);
  }

  @Override
  public List< String > findProcessDefIdsForActivitiesInSubstitution(String userName,
      List< ActivityState > activityStates) {
    return delegate().findProcessDefIdsForActivitiesInSubstitution(userName, activityStates);
  }

  @Override
  public List< String > findProcessDefIdsForActivitiesWithExceededDeadline(String userName,
      List< ActivityState > activityStates) {
    return delegate().findProcessDefIdsForActivitiesWithExceededDeadline(userName, activityStates);
  }

  @Override
  public List< String > findProcessDefIdsForFinishedActivities(String userName,
      ActivityStatusType activityStatus) {
    return delegate().findProcessDefIdsForFinishedActivities(userName, activityStatus);
  }

  /**
   * Counts take the same user, state and process-definition arguments as the paged queries above
   * but no start, limit or sort, and return a primitive long instead of a CountedResult.
   */
  @Override
  public long countActivitiesAssignedToUserForProcessDefinitions(String userName,
      List< ActivityState > activityStates, List< String > processDefinitionIds) {
    return delegate().countActivitiesAssignedToUserForProcessDefinitions(userName, activityStates,
        processDefinitionIds);
  }

  @Override
  public long countNewActivitiesAssignedToUserForProcessDefinitions(String userName,
      List< ActivityState > activityStates, List< String > processDefinitionIds) {
    return delegate().countNewActivitiesAssignedToUserForProcessDefinitions(userName, activityStates,
        processDefinitionIds);
  }

  @Override
  public long countActivitiesInSubstitutionForUserForProcessDefinitions(String userName,
      List< ActivityState > activityStates, List< String > processDefinitionIds) {
    return delegate().countActivitiesInSubstitutionForUserForProcessDefinitions(userName,
        activityStates, processDefinitionIds);
  }

  @Override
  public long countActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions(
      String userName, List< ActivityState > activityStates, List< String > processDefinitionIds) {
    return delegate().countActivitiesWithExceededDeadlineAssignedToUserForProcessDefinitions(
        userName, activityStates, processDefinitionIds);
  }

  @Override
  public long countFinishedActivitiesForUserForProcessDefinitions(String userName,
      ActivityStatusType activityStatus, List< String > processDefinitionIds) {
    return delegate().countFinishedActivitiesForUserForProcessDefinitions(userName, activityStatus,
        processDefinitionIds);
  }

  /**
   * List-returning counterpart of findPreviousActivity with the same two arguments; like every
   * other query, it is forwarded without change.
   */
  @Override
  public List<Activity> findPreviousActivities(String processId, String activityId) {
    return delegate().findPreviousActivities(processId, activityId);
  }

}
