/*
 * Runs two end-to-end simulations. The JSON editor map in MAP is parsed with Jackson and turned by
 * ProcessMapper into a model process and its layout element. XpdlBuilderService builds them into
 * an XPDL string, which is uploaded into a simulation created under a temporary home directory.
 * The first test checks that the service tracks the simulation per user and that starting "order"
 * opens one activity. It also checks that an unknown definition fails with a message prefixed by
 * the simulation id, and that closing deregisters the simulation and empties its folder. The
 * second test edits the built XPDL text before uploading it.
 */
package com.valdador.pwfl.workflow.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.api.workflow.process.map.Package;
import com.valdador.pwfl.api.workflow.process.map.element.PackageElement;
import com.valdador.pwfl.api.workflow.process.map.zipped.ZippedPackage;
import com.valdador.pwfl.impl.xpdl.builder.XpdlBuilderService;
import com.valdador.pwfl.web.dto.workflow.process.map.element.ZippedProcessDto;
import com.valdador.pwfl.web.support.workflow.process.map.ProcessMapper;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;
import com.valdador.pwfl.workflow.simulation.delegated.context.process.CreatedProcessDto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A process simulation as SimulationController runs it: the editor's map built into XPDL, a simulation
 * started in its own class loader (in-memory engine database, own Spring context), the package uploaded
 * and a process created with its first activity open. A process the package lacks is refused; closing
 * removes the simulation and its directory.
 */
class SimulationServiceImplTest {

    /**
     * Holds one process "order" with a FLOAT variable amount and two activities. Register may
     * update amount and has a Send button aimed at approve; approve only views amount. The single
     * transition t1 from register to approve is conditioned on that button, and the element part
     * gives two layout positions, one per activity.
     */
    private static final String MAP = """
            {"model": {"id": "order", "name": "Order",
              "variables": [{"id": "amount", "name": "Amount", "type": "FLOAT"}],
              "activities": [
                {"id": "register", "name": "Register", "variableRefs": [{"id": "amount", "type": "UPDATE", "position": 0}],
                 "acceptButtons": [{"id": "send", "name": "Send", "targetActivityId": "approve"}]},
                {"id": "approve", "name": "Approve", "variableRefs": [{"id": "amount", "type": "VIEW", "position": 0}], "acceptButtons": []}],
              "gateways": [],
              "transitions": [{"id": "t1", "sourceId": "register", "targetId": "approve",
                               "condition": {"type": "button", "acceptButtonId": "send"}}]},
             "element": {"activities": [{"x": 200, "y": 60}, {"x": 400, "y": 60}]}}
            """;

    /**
     * JUnit makes a fresh directory for each test; the first test inspects its "simulations"
     * subfolder after closing.
     */
    @TempDir
    Path home;

    /**
     * Wraps the single mapped process and its layout element in a package whose id, "simulation",
     * is the one later passed to createProcess; the definition id "order" comes from MAP.
     */
    private static String buildXpdl() throws Exception {
        ProcessMapper processMapper = new ProcessMapper();
        ZippedProcessDto dto = new ObjectMapper().readValue(MAP, ZippedProcessDto.class);
        Package pkg = new Package("simulation", "Simulation");
        pkg.getProcesses().add(processMapper.toProcess(dto.getModel()));
        PackageElement pkgElement = new PackageElement();
        pkgElement.getProcesses().add(processMapper.toElement(dto.getElement()));
        // ZippedPackage pairs the model package with its layout package, and buildBy returns the
        // XPDL as a string, so the second test can edit it as text.
        return XpdlBuilderService.buildBy(new ZippedPackage(pkg, pkgElement));
    }

    @Test
    void mapProcessRunsInItsOwnSimulation() throws Exception {
        String xpdl = buildXpdl();

        // The constructor argument is null; these tests reach the service only through
        // createSimulationAt and its two find methods.
        SimulationServiceImpl service = new SimulationServiceImpl(null);
        // The simulation's own directory is later expected at home/simulations/<simulation id>.
        SimulationProxy simulation = service.createSimulationAt(home.toString(), "admin");
        try {
            // The lookup by user name must return the very proxy just created.
            assertEquals(simulation, service.findActiveByUserName("admin").orElseThrow());
            // The upload goes through the simulation's context rather than any application-wide
            // service, so the createProcess below sees this package.
            simulation.getContext().getXpdlService().uploadXPDL("Simulation", xpdl);

            // Arguments are the package id, then the process definition id.
            CreatedProcessDto created = simulation.getContext().getProcessService().createProcess("simulation", "order");
            assertEquals(1, created.getOpenedActivityIds().size());
            // Only the suffix is checked: underscore, definition id "order", underscore, activity
            // id "register".
            assertTrue(created.getOpenedActivityIds().get(0).endsWith("_order_register"));
            // The activity service must report the same open activities for the returned process
            // id as createProcess did.
            assertEquals(created.getOpenedActivityIds(), simulation.getContext().getActivityService().getOpenedActivities(created.getProcessId()));

            // "nosuch" is not a definition in the package; the message starts with the simulation
            // id in brackets, then names definition and package.
            RuntimeException refused = assertThrows(RuntimeException.class,
                    () -> simulation.getContext().getProcessService().createProcess("simulation", "nosuch"));
            assertEquals("[" + simulation.getId() + "] Failed to create process by definition [nosuch] from package [simulation]",
                    refused.getMessage());
        } finally {
            // Closing in finally keeps a failed assertion from leaving the simulation registered
            // and its directory on disk.
            simulation.close();
        }
        assertTrue(service.findActiveById(simulation.getId()).isEmpty());
        assertFalse(Files.exists(home.resolve("simulations").resolve(simulation.getId())));
        // File.list gives null for a missing folder and List.of then throws, so this requires the
        // simulations folder to still exist and be empty.
        assertEquals(List.of(), List.of(home.resolve("simulations").toFile().list()));
    }

    /** The approving step made a system activity calling a package application that takes no parameters. */
    @Test
    void packageWithAnApplicationWithoutParametersIsUploaded() throws Exception {
        // Three text edits. Application "notify" is inserted before WorkflowProcesses, and a
        // SYSTEM participant "system" becomes the first participant. In the approve activity, the
        // first No implementation becomes a Tool calling notify, and the performer after it
        // changes from the generated participant id to system. (?s) lets .*? cross line ends, and
        // the lazy groups stop at the first No and Performer after the approve Id.
        String xpdl = buildXpdl()
                .replace("<xpdl:WorkflowProcesses>",
                        "<xpdl:Applications><xpdl:Application Id=\"notify\" Name=\"Notify\"/></xpdl:Applications><xpdl:WorkflowProcesses>")
                .replace("<xpdl:Participants>",
                        "<xpdl:Participants><xpdl:Participant Id=\"system\" Name=\"System\"><xpdl:ParticipantType Type=\"SYSTEM\"/></xpdl:Participant>")
                .replaceFirst("(?s)(<xpdl:Activity Id=\"approve\".*?)<xpdl:No/>(.*?<xpdl:Performer>)uczestnik_1",
                        "$1<xpdl:Tool Id=\"notify\" Type=\"APPLICATION\"/>$2system");
        // replaceFirst returns the text unchanged when the pattern does not match, so this check
        // proves the approve activity was really rewritten.
        assertTrue(xpdl.contains("<xpdl:Performer>system</xpdl:Performer>"));

        SimulationProxy simulation = new SimulationServiceImpl(null).createSimulationAt(home.toString(), "admin");
        try {
            simulation.getContext().getXpdlService().uploadXPDL("Simulation", xpdl);

            // Upload must succeed and starting "order" must still open exactly one activity.
            assertEquals(1, simulation.getContext().getProcessService().createProcess("simulation", "order").getOpenedActivityIds().size());
        } finally {
            simulation.close();
        }
    }
}
