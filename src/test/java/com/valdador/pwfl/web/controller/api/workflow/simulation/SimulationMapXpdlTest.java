/*
 * Checks the chain from editor JSON to XPDL. Jackson reads the map into a ZippedProcessDto,
 * ProcessMapper turns its model into a process and its element into layout, and buildXpdl wraps
 * both in a one-process package for XpdlBuilderService. The first test parses the resulting XPDL
 * with a namespace-aware DOM and probes it with XPath. The second shows that a transition to an id
 * that is neither an activity nor a gateway makes buildXpdl throw.
 */
package com.valdador.pwfl.web.controller.api.workflow.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.api.workflow.process.map.Package;
import com.valdador.pwfl.api.workflow.process.map.element.PackageElement;
import com.valdador.pwfl.api.workflow.process.map.zipped.ZippedPackage;
import com.valdador.pwfl.impl.xpdl.builder.XpdlBuilderService;
import com.valdador.pwfl.web.dto.workflow.process.map.element.ZippedProcessDto;
import com.valdador.pwfl.web.support.workflow.process.map.ProcessMapper;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The map the editor sends to POST /simulation (and POST /llm/process/xpdl), read as the MVC
 * converter reads it, turned into the model by ProcessMapper and into XPDL by XpdlBuilderService,
 * as SimulationController does before uploading it to the engine.
 */
class SimulationMapXpdlTest {

    /**
     * Three activities, one XOR gateway and three transitions: t1 uses a button condition, t2 a
     * group OR of two simple conditions, and t3 has a null condition. The element's activity
     * coordinates pair with the model's activities in order, so register gets 200,60.
     */
    private static final String MAP = """
            {"model": {"id": "order", "name": "Order",
              "variables": [{"id": "amount", "name": "Amount", "type": "FLOAT"}],
              "activities": [
                {"id": "register", "name": "Register", "variableRefs": [{"id": "amount", "type": "UPDATE", "position": 0}],
                 "acceptButtons": [{"id": "approve", "name": "Approve", "targetActivityId": "pay"}]},
                {"id": "pay", "name": "Pay", "joinType": "XOR", "variableRefs": [], "acceptButtons": []},
                {"id": "check", "name": "Check", "variableRefs": [{"id": "amount", "type": "VIEW", "position": 0}], "acceptButtons": []}],
              "gateways": [{"id": "gw", "type": "XOR"}],
              "transitions": [
                {"id": "t1", "sourceId": "register", "targetId": "gw", "condition": {"type": "button", "acceptButtonId": "approve"}},
                {"id": "t2", "sourceId": "gw", "targetId": "pay", "condition": {"type": "group", "conditionJoinType": "OR",
                  "conditions": [{"type": "simple", "variableId": "amount", "operator": "GREATER", "value": "100"},
                                 {"type": "simple", "variableId": "amount", "operator": "EQUAL", "value": "0"}]}},
                {"id": "t3", "sourceId": "gw", "targetId": "check", "condition": null}]},
             "element": {"activities": [{"x": 200, "y": 60}, {"x": 400, "y": 60}, {"x": 400, "y": 200}]}}
            """;

    private final ProcessMapper processMapper = new ProcessMapper();

    /**
     * The model and its layout are each added as the first process of their package, so the two
     * entries line up by position.
     */
    private String buildXpdl(ZippedProcessDto dto) {
        Package pkg = new Package("simulation", "Simulation");
        pkg.getProcesses().add(processMapper.toProcess(dto.getModel()));
        PackageElement pkgElement = new PackageElement();
        pkgElement.getProcesses().add(processMapper.toElement(dto.getElement()));
        return XpdlBuilderService.buildBy(new ZippedPackage(pkg, pkgElement));
    }

    @Test
    void editorMapBecomesXpdlWithGatewayConditionsAndButtons() throws Exception {
        // The mapper is built with Spring's Jackson defaults, as the MVC converter builds it. The
        // refusal test uses a plain ObjectMapper, because there the failure comes from the
        // builder, not from reading.
        ObjectMapper mvcMapper = Jackson2ObjectMapperBuilder.json().build();
        String xpdl = buildXpdl(mvcMapper.readValue(MAP, ZippedProcessDto.class));

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // XPDL elements carry a namespace. The XPath expressions match on local-name(), so no
        // prefix mapping is needed.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xpdl)));
        XPath xpath = XPathFactory.newInstance().newXPath();

        assertEquals("order", xpath.evaluate("//*[local-name()='WorkflowProcess']/@Id", document));
        // Taken from the first coordinates of the element list, {"x": 200, "y": 60}.
        assertEquals("200,60", xpath.evaluate("//*[@Id='register']//*[@Name='JaWE_GRAPH_OFFSET']/@Value", document));
        assertEquals("amount", xpath.evaluate("//*[@Id='register']//*[@Name='VariableToProcess_UPDATE']/@Value", document));
        assertEquals("amount", xpath.evaluate("//*[@Id='check']//*[@Name='VariableToProcess_VIEW']/@Value", document));
        // The accept button becomes two newline-separated settings: the action name, and an
        // assignment of the button id to Action.
        assertEquals("actionName=approve\naction=Action=approve",
                xpath.evaluate("//*[@Id='register']//*[@Name='ACTION_ACCEPT_BUTTON']/@Value", document));
        // The gateway is written as an activity with a Route element instead of a task.
        assertEquals("1", xpath.evaluate("count(//*[@Id='gw']/*[local-name()='Route'])", document));
        // a route has no performer: the package validator would take it for a task without form fields
        assertEquals("0", xpath.evaluate("count(//*[@Id='gw']/*[local-name()='Performer'])", document));
        assertEquals("XOR", xpath.evaluate("//*[@Id='gw']//*[local-name()='Split']/@Type", document));
        // The split type comes from the gateway's XOR type; the join type comes from pay's
        // joinType.
        assertEquals("XOR", xpath.evaluate("//*[@Id='pay']//*[local-name()='Join']/@Type", document));
        // A button condition compares Action with the button id, which t1 set to "approve".
        assertEquals("Action == \"approve\"", xpath.evaluate("//*[@Id='t1']/*[local-name()='Condition']", document));
        // Each simple condition is wrapped in parentheses, GREATER becoming > and EQUAL becoming
        // ==. The OR group joins them with || and wraps the whole.
        assertEquals("((amount > 100) || (amount == 0))", xpath.evaluate("//*[@Id='t2']/*[local-name()='Condition']", document));
        // A null condition leaves the transition with no Condition element at all.
        assertEquals("0", xpath.evaluate("count(//*[@Id='t3']/*[local-name()='Condition'])", document));
        // Exactly one start-of-workflow marker is written.
        assertEquals("1", xpath.evaluate("count(//*[@Name='JaWE_GRAPH_START_OF_WORKFLOW'])", document));
    }

    @Test
    void transitionToUnknownActivityIsRefused() throws Exception {
        // Only t3 targets "check", so only its target becomes the unknown id.
        ZippedProcessDto dto = new ObjectMapper().readValue(MAP.replace("\"targetId\": \"check\"", "\"targetId\": \"nowhere\""),
                ZippedProcessDto.class);

        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> buildXpdl(dto));
        assertEquals("Transition t3 refers to unknown activity or gateway nowhere", refused.getMessage());
    }
}
