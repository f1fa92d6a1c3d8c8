/*
 * Runs workflow-engine operations on activities inside a simulation: listing open activities,
 * claiming, accepting and reading an activity's process context, with claiming and accepting done
 * as the user admin. Most operations run in a Shark transaction opened through transactionWrapper,
 * but the context read uses the transaction held by sharkTransactionManager. Failures are rethrown
 * as SimulationException, or as ServiceException for the context read, with the activity id, and
 * sometimes the process id, in the message. A static check ties the class to simulation mode.
 */
package com.valdador.pwfl.workflow.simulation.duplicated.context.activity;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.internal.InternalProcessService;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAccepted;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptingByAnotherUser;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.workflow.simulation.duplicated.exception.SimulationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.springframework.beans.factory.annotation.Autowired;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class SimulationActivityServiceImpl implements SimulationActivityService {

    private final TransactionWrapper transactionWrapper;
    private final SharkTransactionManager sharkTransactionManager;
    private final InternalProcessService internalProcessService;

    static {
        // Runs once, when the class is initialized, before any instance exists, so the simulation
        // check guards every use of the class.
        SimulationUtils.assertIsInSimulation();
    }

    public List<String> getOpenedActivities(String processId) {
        // The wrapper's result is cast to the list type. Any exception thrown while collecting the
        // activities becomes a SimulationException that names the process.
        return (List<String>) transactionWrapper.doInSharkTransaction((TransactionWrapper.SharkCallable) st -> {
            try {
                return getActivitiesByState(st, processId, ActivityState::isOpen);
            } catch (Exception e) {
                throw new SimulationException(String.format("Failed to get opened activities for processId [%s]", processId), e);
            }
        });
    }

    private List<String> getActivitiesByState(SharkTransaction st, String processId, Predicate<ActivityState> predicate) throws Exception {
        val wfProcess = SharkFunctions.getWfProcess(st, processId);
        // Produces a new ArrayList of activity keys, in the order the process returns its
        // activities.
        return streamActivitiesByState(st, wfProcess, predicate)
                .map(activity -> (String) Sneaky.throwing((Sneaky.ActionWithReturn) () -> activity.key(st)))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public Stream<WfActivity> streamActivitiesByState(SharkTransaction st, WfProcess process, Predicate<ActivityState> predicate) throws Exception {
        // Takes every activity that get_sequence_step returns for argument 0 and keeps those whose
        // state string, mapped through ActivityState.getState, passes the predicate. The stream is
        // lazy, so the state reads run only when the caller consumes it, using the same st.
        return Arrays.stream(process.get_sequence_step(st, 0))
                .filter(activity -> (Boolean) Sneaky.throwing((Sneaky.ActionWithReturn) () -> {
                    String state = activity.state(st);
                    ActivityState activityState = ActivityState.getState(state);
                    return predicate.test(activityState);
                }));
    }

    @Override
    public void claimActivity(String processId, String activityId) {
        transactionWrapper.doInSharkTransaction((TransactionWrapper.SharkRunnable) st -> {
            try {
                // Gets the admin's assignment through internalProcessService's open check, and any
                // failure there is wrapped like the rest.
                WfAssignment currentAssigment = internalProcessService.checkIfCanOpen(st, "admin", processId, activityId);

                WfActivity currentActivity = currentAssigment.activity(st);
                // For an unaccepted assignment, the activity is moved to open.running. The
                // comparison ignores case, so an activity already in OPEN.RUNNING is left as it
                // is.
                if (!currentAssigment.get_accepted_status(st)) {
                    String activityState = currentActivity.state(st);
                    if (activityState.compareToIgnoreCase("open.running") != 0) {
                        currentActivity.change_state(st, "open.running");
                    }
                }
                // The accepted status is read again here rather than reused from above. For an
                // accepted assignment, the admin's own assignment is looked up afresh. If none is
                // found, the activity was already accepted; if the admin is not a member of its
                // work items, another user is accepting it. Both exceptions end up wrapped in
                // SimulationException.
                if (currentAssigment.get_accepted_status(st)) {
                    ExecutionAdministration execAdmin = SharkUtils.createExecutionAdministration("admin");
                    WfResource user = execAdmin.getResource(st, "admin");
                    currentAssigment = SharkFunctions.GetWfAssignment(st, execAdmin, processId, activityId, "admin");
                    if (currentAssigment == null) {
                        throw new AlreadyAccepted();
                    }
                    if (!user.is_member_of_work_items(st, currentAssigment)) {
                        throw new AlreadyAcceptingByAnotherUser();
                    }
                }

            } catch (Exception ex) {
                throw new SimulationException(String.format("Failed to claim activity [%s]", activityId), ex);
            }
        });
    }

    public void acceptActivity(String processId, String activityId, String tool) {
        transactionWrapper.doInSharkTransaction((TransactionWrapper.SharkRunnable) st -> {
            try {
                // Sequential acceptance is handed to WfActivityManager with admin as the user and
                // the given tool. Catching Throwable wraps errors as well as exceptions.
                WfActivityManager manager = new WfActivityManager(activityId, processId, "admin", tool);
                manager.acceptActivitySequentially(st);
            } catch (Throwable e) {
                throw new SimulationException(String.format("Failed to accept activity [%s]", activityId), e);
            }
        });

    }

    @SharkTransactional
    public Map<String, Object> getActivityContext(String processId, String activityId) {
        Map<String, Object> context = null;
        // This method opens no transaction through the wrapper; it takes the current one from
        // sharkTransactionManager under the @SharkTransactional method boundary.
        SharkTransaction st = sharkTransactionManager.getSharkTransaction();
        try {
            WfActivity wfactivity = SharkUtils.getExecutionAdministration().getActivity(st, processId, activityId);
            // Reads the process context map through this activity. Because a failure throws, the
            // null initial value is replaced whenever the method returns normally.
            context = wfactivity.process_context(st);
        } catch (Exception ex) {
            throw new ServiceException("Nie udało się pobrać kontekstu mapy zadania [" + activityId + "] z procesu [" + processId + "] : ", ex);
        }

        return context;
    }
}
