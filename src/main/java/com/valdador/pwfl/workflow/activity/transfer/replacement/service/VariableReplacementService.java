/*
 * Replaces references to any of the old users with the new user in the variables of one process
 * instance and activity.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.service;

import java.util.List;
import java.util.concurrent.ExecutionException;

public interface VariableReplacementService {

    void replace(String processId, String activityId, List<String> oldUserIds, String newUserId) throws ExecutionException;
}
