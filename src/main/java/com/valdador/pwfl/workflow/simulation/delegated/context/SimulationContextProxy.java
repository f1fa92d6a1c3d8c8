/*
 * Single entry point through which a simulation reaches its delegated services: the XPDL, process,
 * activity and form proxies, plus the Spring DispatcherServlet. Only the getters are declared, so
 * each implementation decides how these objects are created and shared.
 */
package com.valdador.pwfl.workflow.simulation.delegated.context;

import com.valdador.pwfl.workflow.simulation.delegated.context.activity.SimulationActivityServiceProxy;
import com.valdador.pwfl.workflow.simulation.delegated.context.form.SimulationFormServiceProxy;
import com.valdador.pwfl.workflow.simulation.delegated.context.process.SimulationProcessServiceProxy;
import com.valdador.pwfl.workflow.simulation.delegated.context.xpdl.SimulationXpdlServiceProxy;

import org.springframework.web.servlet.DispatcherServlet;

public interface SimulationContextProxy {
    SimulationXpdlServiceProxy getXpdlService();
    SimulationProcessServiceProxy getProcessService();
    SimulationActivityServiceProxy getActivityService();
    SimulationFormServiceProxy getFormService();
    /**
     * Typed as Spring's concrete DispatcherServlet class, not an interface.
     */
    DispatcherServlet getDispatcherServlet();
}
