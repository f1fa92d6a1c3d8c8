package com.talrarex.util.bpmn;

import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.util.SpringContext;

/**
 * Procesy w BPMN.
 */
public class BPMNController {

	/**
	 * Czy symulacja procesu jest dostepna (funkcja eksperymentalna sharkSimulation, jak w
	 * kontrolerach symulacji).
	 */
	public static boolean isProcessSimulationAvailable() {
		return SpringContext.getBean(Experimental.class).hasFeature(ExperimentalFeature.SHARK_SIMULATION);
	}
}
