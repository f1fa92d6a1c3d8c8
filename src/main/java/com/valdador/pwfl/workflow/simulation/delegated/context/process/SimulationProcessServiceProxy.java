/*
 * Contract for starting a process from a package name and a process definition name.
 */
package com.valdador.pwfl.workflow.simulation.delegated.context.process;

public interface SimulationProcessServiceProxy {
	
	CreatedProcessDto createProcess(String packageName, String procDefName);

}
