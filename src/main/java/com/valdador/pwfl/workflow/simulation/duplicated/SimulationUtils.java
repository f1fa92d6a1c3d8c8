package com.valdador.pwfl.workflow.simulation.duplicated;

import com.valdador.pwfl.workflow.simulation.delegated.SimulationClassLoader;

/**
 * Tells whether the code runs inside a simulation: classes of the duplicated package are loaded
 * anew by the simulation's own class loader, so this class knows it from its class loader.
 */
public final class SimulationUtils {

	private SimulationUtils() {
	}

	public static boolean isInSimulation() {
		return SimulationUtils.class.getClassLoader() instanceof SimulationClassLoader;
	}

	/** Throws IllegalStateException outside a simulation. */
	public static void assertIsInSimulation() {
		if (!isInSimulation()) {
			throw new IllegalStateException("Not in simulation");
		}
	}
}
