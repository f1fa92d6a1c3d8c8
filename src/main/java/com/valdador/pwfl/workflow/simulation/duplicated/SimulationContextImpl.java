package com.valdador.pwfl.workflow.simulation.duplicated;

import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.simulation.duplicated.context.activity.SimulationActivityService;
import com.valdador.pwfl.workflow.simulation.duplicated.context.form.SimulationFormService;
import com.valdador.pwfl.workflow.simulation.duplicated.context.process.SimulationProcessService;
import com.valdador.pwfl.workflow.simulation.duplicated.context.xpdl.SimulationXpdlService;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The services of one simulation, as the simulation's own Spring context
 * (shark-simulation/spring/simulation-context.xml) holds them (the form service: SimulationFormServiceImpl).
 * The dispatcher servlet is handed out when that context holds one, else null.
 */
@Getter
public class SimulationContextImpl implements SimulationContext {

	static {
		SimulationUtils.assertIsInSimulation();
	}

	@Autowired
	private SimulationXpdlService xpdlService;

	@Autowired
	private SimulationProcessService processService;

	@Autowired
	private SimulationActivityService activityService;

	@Autowired(required = false)
	private SimulationFormService formService;

	@Autowired(required = false)
	private DispatcherServlet dispatcherServlet;

	@Autowired
	private FunctionRegistry functionRegistry;
}
