/*
 * Converts Shark engine activity objects into the application's ActivityEntity model and reads
 * single activity times. All reads use the caller's SharkTransaction, and engine errors are
 * rethrown wrapped in ServiceException. convertActivity gathers the definition id, state, times,
 * resource user name, performer, and object id and version, then loads the related data named in
 * joins.
 */
package com.valdador.pwfl.shark;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.internal.working.WfActivityInternal;

public class SharkWrapperUtils {

	/**
	 * The transaction must be an ExtendedSharkTransaction, because the object id and version are
	 * read through it. Any failure, including a failed cast, surfaces as ServiceException.
	 */
	public static Activity convertActivity(WfActivity act, SharkTransaction st, String... joins) {
		try {
			final WfProcess proc = act.container(st);
			final String processId = proc.key(st);
			final String activityId = act.key(st);
			final org.enhydra.shark.xpdl.elements.Activity def = SharkFunctions.getActivityDefinition(st, processId,
					activityId);

			final String activityDefinitionId = def.getId();
			final String description = act.description(st);
			final String name = act.name(st);
			ActivityState state = ActivityState.getState(act.state(st));
            WfActivityInternal activityInternal = SharkUtilities.getActivity(st, processId, activityId);
			Date started = SharkWrapperUtils.getActivityStartedTime(st, processId, activityId);
			Date created = SharkWrapperUtils.getActivityCreatedTime(st, processId, activityId);
			Date last = SharkWrapperUtils.getActivityLastStateTime(st, act);
			String resourceId = getResourceId(st, processId, activityId);
			ActivityEntity ae = new ActivityEntity();
			ae.setActivityDefinitionId(activityDefinitionId);
			ae.setActivityId(activityId);
			ae.setDescription(description);
			ae.setLastStateTime(last);
			ae.setCreatedTime(created);
			ae.setStartedTime(started);
			ae.setName(name);
			ae.setProcessId(processId);
			ae.setState(state);
			ae.setResourceId(resourceId);
			ae.setObjectId(SharkTransactionInternalUtils.getActivityObjectId(processId, activityId, (ExtendedSharkTransaction) st));
			ae.setObjectVersion(
					SharkTransactionInternalUtils.getActivityObjectVersion(processId, activityId, (ExtendedSharkTransaction) st));
            ae.setPerformer(activityInternal.getPerformerId(st));
            // Recognised joins are "assignments" and "process". "processDefinition" takes effect
            // only alongside "process", where it is passed on to the process lookup, and other
            // names are ignored.
            for (String join : joins) {
				if (join.equals("assignments")) {
					ae.setAssignments(getActivityAssignmnets(act, st, processId, activityId, ae));
				} else if (join.equals("process")) {
					List<String> joinList = Arrays.asList(joins);
					String[] processJoins = {};
					if (joinList.contains("processDefinition")) {
						processJoins = new String[] { "processDefinition" }; 
					}
					ae.setProcess(getProcess(processId, processJoins));
				}
			}
			return ae;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}


	/**
	 * Copies the engine timestamp into a new java.util.Date from its millisecond value.
	 */
	public static Date getActivityLastStateTime(SharkTransaction st, WfActivity act) {
		try {
			return new Date(act.last_state_time(st).getTime());
		} catch (BaseException e) {
			throw new ServiceException(e);
		}
	}


	public static Date getActivityCreatedTime(SharkTransaction st, String processId, String activityId) {
		try {
			// Both time lookups go through the Shark admin misc interface, which returns
			// milliseconds turned into a Date here.
			return new Date(Shark.getInstance().getAdminInterface().getAdminMisc().getActivityCreatedTime(st, processId, activityId));
        } catch (BaseException e) {
			throw new ServiceException(e);
		}
	}


	public static Date getActivityStartedTime(SharkTransaction st, String processId, String activityId) {
		try {
			return new Date(Shark.getInstance().getAdminInterface().getAdminMisc().getActivityStartedTime(st, processId, activityId));
        } catch (BaseException e) {
			throw new ServiceException(e);
		}
	}

	private static String getResourceId(SharkTransaction st, String processId, String activityId) throws BaseException {
        return Shark.getInstance().getAdminInterface().getAdminMisc().getActivityResourceUsername(st, processId, activityId);
	}

	/**
	 * Builds one ActivityAssignment for each entry the engine iterator reports. Each points back
	 * to the entity being built and carries the resource key of the assignee as the user name. The
	 * set is empty when the activity has no assignments.
	 */
	private static Set<ActivityAssignment> getActivityAssignmnets(WfActivity act, SharkTransaction st, String processId,
			String activityId, ActivityEntity activityEntity) throws BaseException, NotConnected, ConnectFailed {
		Set<ActivityAssignment> assignmentsSet = new HashSet<ActivityAssignment>();
		final WfAssignmentIterator iterator = act.get_iterator_assignment(st);

		for (int i = 0; i < iterator.how_many(st); i++) {
			final WfAssignment assigment = iterator.get_next_object(st);
			String sUserName = assigment.assignee(st).resource_key(st);

			ActivityAssignment actAssignment = new ActivityAssignment();
			actAssignment.setActivity(activityEntity);
			actAssignment.setActivityId(activityId);
			actAssignment.setProcessId(processId);
			actAssignment.setUserName(sUserName);
			assignmentsSet.add(actAssignment);
		}
		return assignmentsSet;
	}

	/**
	 * Fetches through the ProcessService from ServiceFactory without passing the Shark
	 * transaction, and casts the result to ProcessEntity.
	 */
	private static ProcessEntity getProcess(String sProcessId, String... joins) {
		ProcessService processService = ServiceFactory.getProcessService();
		return (ProcessEntity) processService.getProcess(sProcessId, joins);
	}

	
}
