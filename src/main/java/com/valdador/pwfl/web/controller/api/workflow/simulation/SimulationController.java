/*
 * Exposes a hidden REST endpoint that starts a workflow simulation from a single zipped process,
 * and another that stops a simulation by id. Starting is gated by an experimental feature flag. It
 * wraps the mapped process and its element in a one-process package, renders it to an XPDL string
 * and closes any active simulation the current user already has. It then opens a new simulation,
 * uploads the XPDL and creates the process in it. The response carries the new simulation id, the
 * process id and the first opened activity id. If anything fails after the simulation is created,
 * the simulation is closed before the exception propagates.
 */
package com.valdador.pwfl.web.controller.api.workflow.simulation;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.api.workflow.process.map.Package;
import com.valdador.pwfl.api.workflow.process.map.Process;
import com.valdador.pwfl.api.workflow.process.map.element.PackageElement;
import com.valdador.pwfl.api.workflow.process.map.element.ProcessElement;
import com.valdador.pwfl.api.workflow.process.map.zipped.ZippedPackage;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.impl.xpdl.builder.XpdlBuilderService;
import com.valdador.pwfl.web.dto.workflow.process.map.element.ZippedProcessDto;
import com.valdador.pwfl.web.support.workflow.process.map.ProcessMapper;
import com.valdador.pwfl.workflow.simulation.SimulationService;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;
import com.valdador.pwfl.workflow.simulation.delegated.context.process.CreatedProcessDto;
import com.valdador.pwfl.workflow.simulation.delegated.exceptions.SimulationProxyException;

import io.swagger.annotations.Api;

import lombok.RequiredArgsConstructor;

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
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class SimulationController {

    private final SimulationService simulationService;
    private final ProcessMapper processMapper;
    private final Experimental experimental;

    @PostMapping
    public CreatedSimulationDto startSimulationWithProcess(@RequestBody ZippedProcessDto zippedProcessDto) {
        // The flag is checked before any mapping, so a disabled system rejects the call without
        // building XPDL or touching existing simulations.
        if (!experimental.hasFeature(ExperimentalFeature.SHARK_SIMULATION)) {
            throw new SimulationProxyException("Simulation is not allowed on this system");
        }

        // The package id "simulation" is the same id later passed as the first argument of
        // createProcess.
        Package pkg = new Package("simulation", "Simulation");
        PackageElement pkgElement = new PackageElement();

        Process process = processMapper.toProcess(zippedProcessDto.getModel());
        pkg.getProcesses().add(process);
        ProcessElement processElement = processMapper.toElement(zippedProcessDto.getElement());
        pkgElement.getProcesses().add(processElement);

        ZippedPackage zippedPackage = new ZippedPackage(pkg, pkgElement);
        String xpdlString = XpdlBuilderService.buildBy(zippedPackage);

        String userName = UserContext.current().getUser().getUserName();
        // This runs after the XPDL is built, so a mapping failure leaves the user's running
        // simulation open. Only the one simulation found for the user is closed.
        simulationService.findActiveByUserName(userName).ifPresent(SimulationProxy::close);

        SimulationProxy simulation = simulationService.createSimulation();

        try {
            simulation.getContext().getXpdlService().uploadXPDL("Simulation", xpdlString);
            CreatedProcessDto createdProcessDto = simulation.getContext().getProcessService().createProcess("simulation", process.getId());
            // get(0) throws if no activity was opened. The catch below then closes the new
            // simulation and rethrows.
            return new CreatedSimulationDto(simulation.getId(), createdProcessDto.getProcessId(), createdProcessDto.getOpenedActivityIds().get(0));
        } catch (Exception e) {
            simulation.close();
            throw e;
        }
    }

    @DeleteMapping("{id}")
    public void stopSimulation(@PathVariable String id) {
        // An id with no active simulation is ignored without error.
        simulationService.findActiveById(id).ifPresent(SimulationProxy::close);
    }

    public record CreatedSimulationDto(String simulationId, String processId, String activityId) {}

}
