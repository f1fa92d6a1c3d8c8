/*
 * Contract for uploading an XPDL file given its name and path.
 */
package com.valdador.pwfl.workflow.simulation.delegated.context.xpdl;

public interface SimulationXpdlServiceProxy {
	
	void uploadXPDL(String xpdlName, String xpdlPath);

}
