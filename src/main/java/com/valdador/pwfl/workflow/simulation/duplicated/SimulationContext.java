/*
 * Narrows the proxy's service getters to the simulation's own service types and adds a function
 * registry, which Simulation reads when it registers functions at startup.
 */
package com.valdador.pwfl.workflow.simulation.duplicated;

import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.simulation.delegated.context.SimulationContextProxy;
import com.valdador.pwfl.workflow.simulation.duplicated.context.activity.SimulationActivityService;
import com.valdador.pwfl.workflow.simulation.duplicated.context.form.SimulationFormService;
import com.valdador.pwfl.workflow.simulation.duplicated.context.process.SimulationProcessService;
import com.valdador.pwfl.workflow.simulation.duplicated.context.xpdl.SimulationXpdlService;

public interface SimulationContext extends SimulationContextProxy {

	@Override
    SimulationXpdlService getXpdlService();

	@Override
    SimulationProcessService getProcessService();

	@Override
    SimulationActivityService getActivityService();

	@Override
    SimulationFormService getFormService();

	/**
	 * Registry into which Simulation.registerFunctions adds the discovered functions, created as
	 * Spring beans.
	 */
	FunctionRegistry getFunctionRegistry();
}
