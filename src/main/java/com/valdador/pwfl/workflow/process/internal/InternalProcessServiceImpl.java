/*
 * Implements the process-tree and assignment helpers against the Shark workflow engine. A tree
 * lookup first climbs from a process to its root through the activities that started each subflow.
 * It then descends through each step's performer subprocess, collecting process keys.
 * checkIfCanOpen decides whether a user may open an activity and turns each refusal into a
 * specific exception, wrapped in AlreadyAcceptedOrAcceptingByAnotherUser.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.google.common.collect.Sets;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.enhydra.shark.exception.LockTimeoutException;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.valdador.pwfl.workflow.process.internal.exception.ActivitySuspended;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAccepted;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptedOrAcceptingByAnotherUser;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptingByAnotherUser;
import com.valdador.pwfl.workflow.process.internal.exception.ProcessLockTimeoutException;

import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.enhydra.shark.WfActivityWrapper;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfRequester;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("internalProcessService")
public class InternalProcessServiceImpl implements InternalProcessService {

	private static final Logger log = LoggerFactory.getLogger(InternalProcessServiceImpl.class);

	@Autowired
	private SharkTransactionManager sharkTransactionManager;

	@Override
	public WfProcess getRootProcessId(SharkTransaction transaction, WfProcess wf) {
		try {
			WfRequester requester = wf.requester(transaction);
			// A requester that is an activity wrapper means this process runs as a subflow of that
			// activity, so the search continues in that activity's containing process. Any other
			// requester marks the root. Example: C is started from an activity in B, and B from an
			// activity in A, so asking for C returns A.
			if (requester instanceof WfActivityWrapper req) {
				WfProcess wfProcess = req.container(transaction);
				wf = getRootProcessId(transaction, wfProcess);
			}

			return wf;

		} catch (BaseException e) {
			log.error("Failed to get root process", e);
			throw new ServiceException(e);
		}

	}

	@Override
	public Set<String> getProcessAndSubProcessIdsRecursive(SharkTransaction transaction, WfProcess wfProcess) {
		try {
			// A set, so a key reached twice appears once; the given process itself is always
			// included.
			Set<String> allProcessIds = Sets.newHashSet();
			allProcessIds.add(wfProcess.key(transaction));
			WfActivityIterator stepIterator = wfProcess.get_iterator_step(transaction);
			WfActivity[] wfActivities = stepIterator.get_next_n_sequence(transaction, 0);
			for (int i = 0; i < wfActivities.length; i++) {
				WfProcess[] performerSeq = wfActivities[i].get_sequence_performer(transaction, 0);
				// Only the first performer process of each step is followed; steps without a
				// subprocess add nothing.
				if (performerSeq.length > 0) {
					WfProcess wf = performerSeq[0];
					allProcessIds.addAll(getProcessAndSubProcessIdsRecursive(transaction, wf));
				}
			}
			return allProcessIds;
		} catch (Exception e) {
			log.error("Failed to get all subprocess ids", e);
			throw new ServiceException(e);
		}
	}

	@SharkTransactional
	@Override
	public Set<String> getProcessAndSubProcessIds(String processId) {
		try {
			SharkTransaction sharkTransaction = sharkTransactionManager.getSharkTransaction();
			WfProcess wfProcess = SharkFunctions.getWfProcess(sharkTransaction, processId);
			// Starting from the root means any process id in the same tree yields the same set.
			WfProcess rootProcess = getRootProcessId(sharkTransaction, wfProcess);
			return getProcessAndSubProcessIdsRecursive(sharkTransaction, rootProcess);
		} catch (Exception e) {
			log.error("Failed to get process and subprocess ids", e);
			throw new ServiceException(e);
		}

	}

	@Override
	@SneakyThrows
	public WfAssignment checkIfCanOpen(SharkTransaction tran, String userName, String processId,
			String activityId) {
		// The administration object and the resource are created for the given user. @SneakyThrows
		// lets their checked engine exceptions escape without a throws clause.
		ExecutionAdministration executionAdministration = SharkUtils.createExecutionAdministration(userName);

		WfResource newResource = executionAdministration.getResource(tran, userName);
		Optional<WfAssignment> currentAssignmentOpt;
		try {
			currentAssignmentOpt = Optional
					.ofNullable(SharkFunctions.tryGetWfAssignment(tran, executionAdministration, processId, activityId, userName));
		} catch (Exception ex) {
			// Only a lock timeout, found as the root cause, becomes ProcessLockTimeoutException.
			// It is thrown outside the second try, so it is not wrapped. Any other failure counts
			// as finding no assignment.
			Throwable rootCause = ExceptionUtils.getRootCause(ex);
			if (rootCause instanceof LockTimeoutException) {
				log.error("Exception: {}", ex.getMessage(), ex);
				LockTimeoutException lockException = (LockTimeoutException) rootCause;
				throw new ProcessLockTimeoutException(lockException.getProcessId(), ex);
			}
			currentAssignmentOpt = Optional.empty();
		}
		try {
			// The user has no assignment here. The activity's current status tells whether another
			// user is processing it now (PROCESSING) or it was already accepted.
			if (!currentAssignmentOpt.isPresent()) {
				ActivityStatus currentStatus = ActivityStatusManagerExtended.getActivityCurrentStatus(processId, activityId);
				if (currentStatus.getTypeAsEnum() == ActivityStatusType.PROCESSING) {
					throw new AlreadyAcceptingByAnotherUser();
				} else {
					throw new AlreadyAccepted();
				}
			}

			WfAssignment currentAssignment = currentAssignmentOpt.get();
			// An assignment that exists but is not among this user's work items is treated as
			// taken by another user.
			boolean isMember = newResource.is_member_of_work_items(tran, currentAssignment);
			if (!isMember) {
				throw new AlreadyAcceptingByAnotherUser();
			}
			String state = currentAssignment.activity(tran).state(tran);
			if (state.equals("open.not_running.suspended")) {
				throw new ActivitySuspended();
			}
			return currentAssignment;
		} catch (Exception ex) {
			throw new AlreadyAcceptedOrAcceptingByAnotherUser(ex);
		}
	}
}
