/*
 * Exception for code that runs in a simulation. Its message is prefixed with the id of the
 * simulation whose class loader loaded this class. A static initializer asserts, when the class is
 * first initialized, that it is running inside a simulation.
 */
package com.valdador.pwfl.workflow.simulation.duplicated.exception;

import com.valdador.pwfl.workflow.simulation.delegated.SimulationClassLoaderImpl;
import com.valdador.pwfl.workflow.simulation.delegated.exceptions.SimulationProxyException;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

public class SimulationException extends SimulationProxyException {
    
    static {
        SimulationUtils.assertIsInSimulation();
    }
    
    public SimulationException(String message) {
        super(appendSimulationId(message));
    }
    
    public SimulationException(String message, Throwable cause) {
        super(appendSimulationId(message), cause);
    }
    
    private static String appendSimulationId(String message) {
        // The cast requires this class to have been loaded by a SimulationClassLoaderImpl; under
        // any other loader, building the exception throws ClassCastException.
        SimulationClassLoaderImpl classLoader = (SimulationClassLoaderImpl) SimulationException.class.getClassLoader();
        String simulationId = classLoader.getSimulationId();
        // Example: id "s1" and message "boom" give "[s1] boom".
        return String.format("[%s] %s", simulationId, message);
    }
    
}
