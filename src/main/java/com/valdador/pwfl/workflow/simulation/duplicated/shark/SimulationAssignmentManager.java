package com.valdador.pwfl.workflow.simulation.duplicated.shark;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/**
 * Assignment manager of the simulation engine (set by SharkInitializer): the simulation is driven by the
 * user who started its process, so every activity is assigned to the process requester. Without a
 * requester the users resolved by the engine are kept.
 */
@Slf4j
public class SimulationAssignmentManager implements AssignmentManager {

	@Override
	public void configure(CallbackUtilities cus) {
	}

	@Override
	public List<String> getAssignments(SharkTransaction t, String procId, String actId, List<String> userIds, String requesterId) {
		if (requesterId == null || requesterId.isEmpty()) {
			return userIds;
		}
		log.debug("Simulation: activity {} of process {} assigned to {}", actId, procId, requesterId);
		return Collections.singletonList(requesterId);
	}
}
