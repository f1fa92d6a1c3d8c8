/*
 * Creates a simulation from its configuration with a callback for its closing; SimulationUtils
 * treats code loaded by an implementing class loader as running inside a simulation.
 */
package com.valdador.pwfl.workflow.simulation.delegated;

import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationConfig;
import java.util.function.Consumer;

public interface SimulationClassLoader {

	SimulationProxy createSimulation(SimulationConfig simulationConfig, Consumer<SimulationProxy> onCloseCallback);
}
