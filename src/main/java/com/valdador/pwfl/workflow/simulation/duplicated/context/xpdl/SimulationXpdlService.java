package com.valdador.pwfl.workflow.simulation.duplicated.context.xpdl;

import com.valdador.pwfl.workflow.simulation.delegated.context.xpdl.SimulationXpdlServiceProxy;

/**
 * Marker type binding the XPDL proxy contract to the simulation context; declares nothing of its
 * own.
 */
public interface SimulationXpdlService extends SimulationXpdlServiceProxy {
    
}
