/*
 * Exposes HTTP endpoints that start and stop a workflow simulation. A POST maps the submitted
 * process into a one-process package, builds an XPDL string from it, closes any simulation already
 * active for the current user, creates a new simulation, uploads the XPDL and starts the process.
 * It returns the simulation id, the process id and the first opened activity id. A DELETE closes
 * the active simulation with the given id.
 */
package com.valdador.pwfl.web.controller.api.workflow.simulation;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.web.dto.workflow.process.map.ProcessDto;
import com.valdador.pwfl.web.support.workflow.process.map.ProcessMapper;
import com.valdador.pwfl.workflow.simulation.SimulationService;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;
import com.valdador.pwfl.workflow.simulation.delegated.context.process.CreatedProcessDto;
import com.valdador.pwfl.workflow.simulation.delegated.exceptions.SimulationProxyException;
import com.valdador.pwfl.xpdl.builder.XpdlBuilderService;

import io.swagger.annotations.Api;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("simulation")
@Api(hidden = true)
@AllArgsConstructor(onConstructor = @__({@Autowired}))
public class SimulationController {

    private final SimulationService simulationService;
    private final XpdlBuilderService xpdlBuilderService;
    private final ProcessMapper processMapper;
    private final Experimental experimental;

    @PostMapping
    public CreatedSimulationDto startSimulationWithProcess(@RequestBody ProcessDto processDto) {
        // The feature check runs before any mapping or building, so a disabled system does no
        // work.
        if (!experimental.hasFeature(ExperimentalFeature.SHARK_SIMULATION)) {
            throw new SimulationProxyException("Simulation is not allowed on this system");
        }
        var pkg = new com.valdador.pwfl.workflow.process.map.Package("simulation", "Simulation");
        var process = processMapper.toProcess(processDto);
        pkg.getProcesses().add(process);
        String xpdlString = xpdlBuilderService.buildBy(pkg);

        var userName = UserContext.current().getUser().getUserName();
        // Any simulation already active for this user is closed before the new one is created.
        simulationService.findActiveByUserName(userName).ifPresent(SimulationProxy::close);
        var simulation = simulationService.createSimulation();
        try {
            simulation.getContext().getXpdlService().uploadXPDL("Simulation", xpdlString);
            // The package id "simulation" must match the id given to the Package above, and the
            // process id is the mapped process's own id.
            CreatedProcessDto createdProcessDto = simulation.getContext().getProcessService()
                    .createProcess("simulation", process.getId());
            // If no activity was opened, get(0) throws, and the catch below closes the simulation.
            return new CreatedSimulationDto(simulation.getId(), createdProcessDto.getProcessId(),
                    createdProcessDto.getOpenedActivityIds().get(0));
        } catch (Exception e) {
            // Closing on any failure keeps a half-set-up simulation from staying active, and the
            // original exception is then rethrown unchanged.
            simulation.close();
            throw e;
        }
    }

    @DeleteMapping("{id}")
    public void stopSimulation(@PathVariable String id) {
        // An unknown or inactive id is ignored, so the call still returns normally.
        simulationService.findActiveById(id).ifPresent(SimulationProxy::close);
    }

    public record CreatedSimulationDto(String simulationId, String processId, String activityId) {}

}
