/*
 * Reads single activities, and the resources assigned to them, from the Shark engine within the
 * current Shark transaction and presents them as the application's Activity type. The constructor
 * fixes the inherited entity type to ActivityEntity. Both public methods are marked
 * @SharkTransactional and obtain their SharkTransaction from the injected manager. Any failure,
 * including an activity that cannot be found, reaches the caller as a ServiceException.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.shark.SharkWrapperUtils;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfAssignmentIterator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("sharkActivityService")
public class SharkActivityServiceImpl extends ActivityServiceImpl implements ActivityService {

    @Autowired
    private SharkTransactionManager sharkTxManager;

    public SharkActivityServiceImpl() {
        // Sets the inherited type field, so the superclass works with ActivityEntity.
        this.type = ActivityEntity.class;
    }

    @Override
    @SharkTransactional
    public Activity getActivity(String processId, String activityId, String... joins) {
        SharkTransaction st = sharkTxManager.getSharkTransaction();
        // Lookup, the null check and conversion all happen in buildActivity, using this
        // transaction.
        return buildActivity(st, processId, activityId, joins);
    }

    @Override
    @SharkTransactional
    public List<String> getAssignments(String processId, String activityId) {
        try {
            SharkTransaction st = sharkTxManager.getSharkTransaction();
            WfActivity act = SharkFunctions.getWfActivity(st, processId, activityId);
            WfAssignmentIterator iter = act.get_iterator_assignment(st);
            int count = iter.how_many(st);
            List<String> assignments = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                WfAssignment assign = iter.get_next_object(st);
                // Each assignment contributes its assignee's resource key, in iterator order; keys
                // are added unconditionally, so two assignments to the same resource yield that
                // key twice.
                String resourceName = assign.assignee(st).resource_key(st);
                assignments.add(resourceName);
            }
            return assignments;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private Activity buildActivity(SharkTransaction st, String processId, String activityId, String... joins) {
        try {
            WfActivity act = SharkFunctions.getWfActivity(st, processId, activityId);
            // This IllegalStateException is caught immediately below and reaches the caller
            // wrapped in a ServiceException.
            if (act == null) {
                throw new IllegalStateException("Activity [" + activityId + "] from process [" + processId + "] can not be found.");
            }
            return SharkWrapperUtils.convertActivity(act, st, joins);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

}
