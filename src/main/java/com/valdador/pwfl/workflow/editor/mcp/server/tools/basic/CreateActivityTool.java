/*
 * A Spring component that defines the "create_activity" MCP tool. The constructor builds the
 * tool's input schema (required string id and name) and its rule text for the calling model once.
 * apply changes no state and only echoes the arguments back as text content. The caller is left to
 * act on them.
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
public class CreateActivityTool extends WorkflowTool {

    private static final Logger log = LoggerFactory.getLogger(CreateActivityTool.class);

    /**
     * Built once in the constructor and returned unchanged by getToolDefinition.
     */
    private final Tool toolDefinition;
    private final TypesFactory typesFactory;

    public CreateActivityTool(
            final TypesFactory typesFactory
    ) {
        this.typesFactory = typesFactory;

        // Each property schema comes from TypesFactory, so how a string is described is decided
        // there.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("id", typesFactory.produceStringType());
        parameters.put("name", typesFactory.produceStringType());

        // Both fields are required. The last argument is the schema's additionalProperties flag,
        // so extra fields are not allowed.
        McpSchema.JsonSchema jsonSchema = new McpSchema.JsonSchema(
                "object",
                parameters,
                List.of("id", "name"),
                false
        );
        // The rules tell the model how to derive the id from the name. For example, "Check
        // Invoice" becomes "check_invoice".
        final String description = "Creates an activity in the process map with the specified ID and name.\\n" +
                "<rules>\\n" +
                " > The activity name should be supplied by the user, if it is not - you should ask him about it first.\\n" +
                " > Activity id is created based on the task name. If the task name consists of several words, each word should be separated by the character \"_\" and the whole activity id must be in lower case.\\n" +
                " > Activity id and name must be returned always together!\\n" +
                "</rules>";
        this.toolDefinition = new Tool("create_activity", description, jsonSchema);
    }

    @Override
    public McpSchema.CallToolResult apply(
            McpSyncServerExchange mcpSyncServerExchange,
            Map<String, Object> stringObjectMap
    ) {
        // A non-string value throws ClassCastException. A missing key gives null text. The result
        // holds two contents, id first and then name, with the error flag false.
        final String id = (String) stringObjectMap.get("id");
        final String name = (String) stringObjectMap.get("name");
        return new McpSchema.CallToolResult(List.of(
                new McpSchema.TextContent(id),
                new McpSchema.TextContent(name)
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
