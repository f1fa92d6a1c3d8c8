/*
 * Handle to one running simulation; close ends it and is redeclared without AutoCloseable's
 * checked exception.
 */
package com.valdador.pwfl.workflow.simulation.delegated;

import com.valdador.pwfl.workflow.simulation.delegated.context.SimulationContextProxy;

public interface SimulationProxy extends AutoCloseable {

	String getId();

	SimulationContextProxy getContext();
	
	String getCreatedByUserName();
	
	@Override
	void close();

}
