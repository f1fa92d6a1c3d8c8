package com.valdador.pwfl.workflow.simulation.duplicated.context.process;

import com.valdador.pwfl.workflow.simulation.delegated.context.process.SimulationProcessServiceProxy;

/**
 * Service class that simplifies operations on processes for Simulation
 */
public interface SimulationProcessService extends SimulationProcessServiceProxy {
    
}
