package com.valdador.pwfl.workflow.simulation.duplicated;

public class SimulationUtils {

}
