/*
 * A Spring component that defines the "set_process_name" MCP tool. The constructor builds a schema
 * with one required string name and a rule telling the model to ask the user when the name is
 * unknown. apply returns the name as a single text item and changes no state.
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
public class SetProcessNameTool extends WorkflowTool {

    private static final Logger log = LoggerFactory.getLogger(SetProcessNameTool.class);

    /**
     * Created in the constructor and never rebuilt.
     */
    private final Tool toolDefinition;
    private final TypesFactory typesFactory;

    public SetProcessNameTool(
            final TypesFactory typesFactory
    ) {
        this.typesFactory = typesFactory;

        Map<String, Object> parameters = new HashMap<>();
        // The only property. Its schema comes from TypesFactory, as in the other basic tools.
        parameters.put("name", typesFactory.produceStringType());

        // Name is required and no other properties are allowed.
        McpSchema.JsonSchema jsonSchema = new McpSchema.JsonSchema(
                "object",
                parameters,
                List.of("name"),
                false
        );
        final String description = "Sets the name of the process in the process map builder.\\n" +
                "<rules>\\n" +
                " > Process name should be supplied by the user - in case it is not - ask user for it first.\\n" +
                "</rules>";
        this.toolDefinition = new Tool("set_process_name", description, jsonSchema);
    }


    @Override
    public McpSchema.CallToolResult apply(
            McpSyncServerExchange mcpSyncServerExchange,
            Map<String, Object> stringObjectMap
    ) {
        // A missing key gives null text, and a non-string value throws ClassCastException.
        final String name = (String) stringObjectMap.get("name");
        // There is one content item, and the error flag is false.
        return new McpSchema.CallToolResult(List.of(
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
