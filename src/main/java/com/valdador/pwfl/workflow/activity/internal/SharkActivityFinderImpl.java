/*
 * Answers activity queries for a workflow process by reading its steps from the Shark engine
 * within the current Shark transaction and converting each engine activity into the application's
 * Activity type. Single-activity lookups go to the injected "sharkActivityService" bean. List
 * queries walk the process's step iterator and keep every step, only open steps, or only steps
 * created after a given non-open activity. Each public query is marked @SharkTransactional; the
 * helpers isCreatedAfter and getActivitiesFromProcess fetch the same transaction again from the
 * manager instead of taking it as an argument. Engine failures reach callers wrapped in
 * ServiceException.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.shark.SharkWrapperUtils;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "sharkActivityFinder")
public class SharkActivityFinderImpl extends ActivityFinderImpl implements ActivityFinder {

    @Autowired
    private SharkTransactionManager sharkTxManager;

    @Resource(name = "sharkActivityService")
    private ActivityService as;

    @Override
    @SharkTransactional
    public Activity getActivity(String processId, String activityId, String... joins) {
        // The joins are passed through unchanged to the service bean.
        return as.getActivity(processId, activityId, joins);
    }

    @Override
    @SharkTransactional
    public List<Activity> findOpenedActivities(String processId) {
        try {
            SharkTransaction st = sharkTxManager.getSharkTransaction();

            WfProcess proc = getWfProcess(st, processId);
            if (proc == null) {
                throw new IllegalStateException("Process [" + processId + "] does not exist");
            }
            WfActivityIterator iter = proc.get_iterator_step(st);
            // The loop calls get_next_object exactly how_many times, so the count is read once
            // before iterating.
            int count = iter.how_many(st);
            List<Activity> acts = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                WfActivity act = iter.get_next_object(st);
                String state = act.state(st);
                // The engine's state string is mapped to an ActivityState, and only open steps are
                // converted; other steps are skipped without being converted.
                if (ActivityState.isOpen(ActivityState.getState(state))) {
                    acts.add(SharkWrapperUtils.convertActivity(act, st));
                }
            }
            return acts;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * A null result for an unknown id is returned as is, and each caller turns it into an
     * IllegalStateException.
     */
    private WfProcess getWfProcess(SharkTransaction st, String processId) {
        try {
            return SharkFunctions.getWfProcess(st, processId);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    @SharkTransactional
    public List<Activity> findNextActivities(String processId, String activityId) {
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        Activity prev = getActivity(processId, activityId);
        // When the reference activity is still open, an empty list is returned without reading the
        // process's steps.
        if (prev.isOpen()) {
            return new ArrayList<>();
        }
        List<WfActivity> wfActs = getActivitiesFromProcess(processId);
        List<Activity> acts = new ArrayList<>();
        for (WfActivity wfActivity : wfActs) {
            // Successors are chosen only by creation time. For example, if prev was created at
            // 10:00 and two steps were created at 10:00 and 10:05, only the 10:05 step is kept,
            // because an equal time is not after; prev itself is excluded by the same rule.
            if (isCreatedAfter(prev, wfActivity))
                acts.add(SharkWrapperUtils.convertActivity(wfActivity, st));
        }
        return acts;
    }

    private boolean isCreatedAfter(Activity prev, WfActivity wfActivity) {
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        try {
            // The process and activity keys are read back from the engine object so that the
            // creation time can be looked up by id.
            String processId = wfActivity.container(st).key(st);
            String activityId = wfActivity.key(st);
            Date created = SharkWrapperUtils.getActivityCreatedTime(st, processId, activityId);
            // Only BaseException is caught, so runtime failures in this comparison propagate
            // unwrapped.
            if (!created.after(prev.getCreatedTime())) {
                return false;
            }
            return true;
        } catch (BaseException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Returns every step of the process unfiltered, in iterator order; an unknown process id ends
     * in a ServiceException.
     */
    private List<WfActivity> getActivitiesFromProcess(String processId) {
        try {
            SharkTransaction st = sharkTxManager.getSharkTransaction();
            WfProcess proc = getWfProcess(st, processId);
            if (proc == null) {
                throw new IllegalStateException("Process [" + processId + "] does not exist");
            }
            WfActivityIterator iter = proc.get_iterator_step(st);
            int count = iter.how_many(st);
            List<WfActivity> acts = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                WfActivity act = iter.get_next_object(st);
                acts.add(act);
            }
            return acts;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    @Override
    @SharkTransactional
    public List<Activity> findByProcessId(String processId, String... joins) {
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        List<WfActivity> wfActs = getActivitiesFromProcess(processId);
        List<Activity> acts = new ArrayList<>();
        for (WfActivity wfActivity : wfActs) {
            // Each step is converted with the caller's joins.
            acts.add(SharkWrapperUtils.convertActivity(wfActivity, st, joins));
        }
        return acts;
    }

}
