/*
 * A Spring component that defines the "create_transition" MCP tool, which links two activities.
 * The constructor builds a schema of three required strings and the id-naming rules once. apply
 * echoes the arguments back unchanged and has no side effects.
 */
package com.valdador.pwfl.workflow.editor.mcp.server.tools.basic;

import com.valdador.pwfl.workflow.editor.mcp.server.tools.WorkflowTool;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.types.TypesFactory;

import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CreateTransitionTool extends WorkflowTool {

    private static final Logger log = LoggerFactory.getLogger(CreateTransitionTool.class);

    /**
     * Created once at construction; every getToolDefinition call returns this same object.
     */
    private final Tool toolDefinition;
    private final TypesFactory typesFactory;

    public CreateTransitionTool(
            final TypesFactory typesFactory
    ) {
        this.typesFactory = typesFactory;

        // Both endpoints are plain string schemas, so the schema itself does not check that they
        // name existing activities.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("id", typesFactory.produceStringType());
        parameters.put("activityIdFrom", typesFactory.produceStringType());
        parameters.put("activityIdTo", typesFactory.produceStringType());

        // All three fields are required and additional properties are not allowed.
        McpSchema.JsonSchema jsonSchema = new McpSchema.JsonSchema(
                "object",
                parameters,
                List.of("id", "activityIdFrom", "activityIdTo"),
                false
        );
        // Example of the rule: going from "check_invoice" to "pay_invoice" gives the id
        // "check_pay".
        final String description = "Creates a transition between two activities in the process map. \\n" +
                "<rules>\\n" +
                " > The transition id is created based on the first word activity names like in structure: - (first_activity_word)_(second_activity_word).\\n" +
                " > The transition id must be in lower case.\\n" +
                "</rules>";
        this.toolDefinition = new Tool("create_transition", description, jsonSchema);
    }

    @Override
    public McpSchema.CallToolResult apply(
            McpSyncServerExchange mcpSyncServerExchange,
            Map<String, Object> stringObjectMap
    ) {
        // A non-string value makes the cast throw, and a missing key gives null text.
        final String id = (String) stringObjectMap.get("id");
        final String activityIdFrom = (String) stringObjectMap.get("activityIdFrom");
        final String activityIdTo = (String) stringObjectMap.get("activityIdTo");
        // The contents keep a fixed order (id, source, target) that readers of the result depend
        // on. The error flag is false.
        return new McpSchema.CallToolResult(List.of(
                new McpSchema.TextContent(id),
                new McpSchema.TextContent(activityIdFrom),
                new McpSchema.TextContent(activityIdTo)
        ), false);
    }

    @Override
    public Tool getToolDefinition() {
        return this.toolDefinition;
    }

    public TypesFactory getTypesFactory() {
        return this.typesFactory;
    }
}
