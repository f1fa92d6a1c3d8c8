/*
 * Decides whether a user may see a process or its history. History is granted by a correct process
 * key, by the history right for the process definition, or else by ordinary view access. View
 * access comes from the view right for the definition, an activity assigned to or executed by the
 * user in the process, or any of the user's public or private search views accepting the process.
 * Rights are checked as RightTreeBuilder paths passed to Authorization.checkRight, where 0 means
 * granted.
 */
package com.valdador.pwfl.workflow;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.enhydra.shark.exception.LockTimeoutException;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.internal.exception.ProcessLockTimeoutException;

import java.sql.SQLException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.glowroot.agent.api.Instrumentation.TraceEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provide methods to check user access to view given process
 * if he has required rights for type of process or
 * if he is user assigned to any activity of process 
 * or user is executing process and should be allowed to view its data.
 */

@Service
public class CheckProcessAccess {

	private static Logger log = LoggerFactory.getLogger(CheckProcessAccess.class);
	
	@Autowired
	private ProcessService processService;
	
	@Autowired
	private ActivityFinder activityFinder;

	@Autowired
	private CheckView checkView;
	
	@Autowired
	private ShaKey processKey;
	
	
	/**
	 * Takes the key from the "key" request parameter; on denial the localized message is logged
	 * and stored as the "message" request attribute, and false is returned.
	 */
	public boolean validateIfUserAllowedToViewProcessHistoryAndSetErrorMessage(final HttpServletRequest request, String userName, String procId) {
		if (canUserViewProcessHistory(userName, procId, request.getParameter("key"))) {
			return true;
		}
		
		String message = MessageHelper.getOptionalMessage("error.processaccess.view.no", procId) + ".";
		log.info(message);
		request.setAttribute("message", message);
		return false;
	}
	
	
	@Transactional
	public boolean canUserViewProcessHistory(String userName, String processId, String key) {		
		// A null or empty key is never compared with the process key, so it cannot grant access by
		// itself.
		if (StringUtils.isNotEmpty(key) && 
				processKey.isCorrect(key, processId)) {
			return true;
		}
		
		// Falls back to the rights and assignment checks, which ignore the key.
		if (canUserViewProcessHistory(userName, processId)) {
			return true;
		}

		return false;
	}
	
	@Transactional
	@TraceEntry(
			timer = "Checking if user can view process history", 
			message = "Checking if user [{{0}}] can view process history of [{{1}}]")
	public boolean canUserViewProcessHistory(String userName, String processId) {	
		try {
			Process process = processService.getProcess(processId, "processDefinition");
			ProcessDefinition processDef = process.getProcessDefinition();
			
			// The history right alone suffices; without it, history is still shown to anyone who
			// can view the process.
			if (hasUserAccessToProcessTypeNotLimitedHistory(userName, processDef.getProcessDefinitionId())) {
				return true;
			}
			
			if ( ! canUserViewProcess(userName, processId)) {
				return false;
			}
			
			return true;
		} catch (Exception e) {
			log.error("Not possible to check user [{}] access due to : ", userName, e);
			return false;			
		}
	}
	
	/**
	 * Same checks as canUserViewProcessHistory(userName, processId), except that a lock timeout
	 * escapes as ProcessLockTimeoutException instead of becoming false.
	 */
	@Transactional
	@TraceEntry(
			timer = "Checking if user can view process history", 
			message = "Checking if user [{{0}}] can view process history of [{{1}}]")
	public boolean canUserViewProcessHistoryWithTimeout(String userName, String processId) {
		try {
			Process process = processService.getProcess(processId, "processDefinition");
			ProcessDefinition processDef = process.getProcessDefinition();
			
			if (hasUserAccessToProcessTypeNotLimitedHistory(userName, processDef.getProcessDefinitionId())) {
				return true;
			}
			
			if ( ! canUserViewProcess(userName, processId)) {
				return false;
			}
			
			return true;
		} catch (ProcessLockTimeoutException e) {
			throw e;
		} catch (Exception e) {
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			if (rootCause instanceof LockTimeoutException) {
				LockTimeoutException lockException = (LockTimeoutException) rootCause;
				throw new ProcessLockTimeoutException(lockException.getProcessId(), e);
			}
			log.error("Not possible to check user [{}] access due to : ", userName, e);
			return false;			
		}
	}


	/**
	 * Checks in order the view right on the definition, an assigned activity, an executed
	 * activity, then each search view. The first success returns true, so the view scan runs only
	 * when all earlier checks fail.
	 */
	@Transactional
	@TraceEntry(
			timer = "Checking if user can view process id", 
			message = "Checking if user [{{0}}] can view process id [{{1}}]")
	public boolean canUserViewProcess(String userName, String processId) {
		try {
			Process process = processService.getProcess(processId, "processDefinition");
			ProcessDefinition processDef = process.getProcessDefinition();
			
			if (hasUserAccessToViewProcess(userName, processDef.getProcessDefinitionId())) {
				return true;
			}
			
			if (hasUserAnyProcessActivityAssigned(userName, processId)) {
				return true;
			}

			if (isUserExecutorOfAnyProcessActivity(userName, processId)) {
				return true;
			}
			
			if ( ! canUserViewProcessByAnyAvailableView(userName, process)) {
				return false;
			}
			
			return true;
		} catch (ProcessLockTimeoutException e) {
			throw e;
		} catch (Exception e) {
			// A lock timeout found as the root cause is rethrown with the locked process id; any
			// other error is logged and denies access.
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			if (rootCause instanceof LockTimeoutException) {
				LockTimeoutException lockException = (LockTimeoutException) rootCause;
				throw new ProcessLockTimeoutException(lockException.getProcessId(), e);
			}
			log.error("Not possible to check user [{}] access due to : ", userName, e);
			return false;			
		}
	}

	
	@TraceEntry(
			timer = "Checking if user can view process def id history", 
			message = "Checking if user [{{0}}] can view process def id history of [{{1}}]")
	protected boolean hasUserAccessToProcessTypeNotLimitedHistory(String userName, String processDefinitionId) throws SQLException {
		// Builds the right path system, workflow, processes, history, then the definition id. A
		// checkRight result of 0 is read as granted and any other code as denied.
		String rightLevel = RightTreeBuilder.builder()
				.system()
				 .workflow()
				  .processes()
				   .history()
				    .custom(processDefinitionId)
				     .build();
		
		return Authorization.checkRight(rightLevel, userName, false, false) == 0;
	}
	
	@TraceEntry(
			timer = "Checking if user can view process def id", 
			message = "Checking if user [{{0}}] can view process def id [{{1}}]")
	protected boolean hasUserAccessToViewProcess(String userName, String processDefId) throws SQLException {
		// Same scheme as the history right, but on the view branch of the right tree.
		String rightLevel = RightTreeBuilder.builder()
				.system()
				 .workflow()
				  .processes()
				   .view()
				    .custom(processDefId)
				     .build();

		return Authorization.checkRight(rightLevel, userName, false, false) == 0;
	}
	
	/**
	 * Scans the user's views in order and stops at the first one CheckView accepts; with no views
	 * the answer is false.
	 */
	@TraceEntry(
			timer = "Checking if user can view process id by any available view", 
			message = "Checking if user [{{0}}] can view process id [{{1.getProcessId}}] by any available view")
	protected boolean canUserViewProcessByAnyAvailableView(String userName, Process process) {
		List<UserSearchViewTable> userAvailableViews = getUserAllAvailableViews(userName);
		for (UserSearchViewTable view : userAvailableViews) {
			if (checkView.canUserViewProcessByView(userName, process, view)) {
				return true;
			}
		}
		return false;
	}

	private List<UserSearchViewTable> getUserAllAvailableViews(String sUserName) {
		// Public views come first, then private ones are appended to the same list, which
		// therefore must be modifiable.
		List<UserSearchViewTable> views = CoreTools.getAllUserSearchViewsForUserWithType(sUserName, "public");
		views.addAll(CoreTools.getAllUserSearchViewsForUserWithType(sUserName, "private"));
		return views;
	}
	
	@TraceEntry(
			timer = "Checking if user has any process activity assigned", 
			message = "Checking if user [{{0}}] has any process activity assigned of process id [{{1}}]")
	protected boolean hasUserAnyProcessActivityAssigned(String userName, String processId) {
		List<Activity> assignedActivities = activityFinder.findActivitiesAssignedToUserFromProcess(userName, processId);
		// A null or empty result both mean no assignment.
		if (assignedActivities != null && assignedActivities.size() > 0) {
			return true;
		}
		return false;
	}
	
	@TraceEntry(
			timer = "Checking if user is executor of any process activity", 
			message = "Checking if user [{{0}}] is executor of any process activity of process id [{{1}}]")
	protected boolean isUserExecutorOfAnyProcessActivity(String userName, String processId) {
		// Null and empty are treated alike here too, as no executed activity.
		List<Activity> executedActivities = activityFinder.findActivitiesExecutedByUserFromProcess(userName, processId);
		if (executedActivities != null && executedActivities.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	
}
