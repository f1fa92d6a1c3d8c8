package com.valdador.pwfl.workflow.simulation.duplicated.context.form;

import com.valdador.pwfl.workflow.simulation.delegated.context.form.SimulationFormServiceProxy;

/**
 * Marker type binding the form proxy contract to the simulation context; declares nothing of its
 * own.
 */
public interface SimulationFormService extends SimulationFormServiceProxy {
    
}
