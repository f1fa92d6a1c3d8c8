/*
 * Creates, looks up and closes engine simulations, each found by its id or by the user who created
 * it.
 */
package com.valdador.pwfl.workflow.simulation;

import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;

import java.util.Optional;

public interface SimulationService {
	
	SimulationProxy createSimulation();

	Optional<SimulationProxy> findActiveById(String id);
	
	Optional<SimulationProxy> findActiveByUserName(String userName);

	void closeAll();

}
