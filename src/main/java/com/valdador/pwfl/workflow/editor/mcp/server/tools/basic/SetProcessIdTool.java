/*
 * A Spring component that defines the "set_process_id" MCP tool. The constructor builds a schema
 * with one required string id, plus rules for deriving that id from the process name. apply
 * returns the id unchanged as one text content item.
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
public class SetProcessIdTool extends WorkflowTool {

    private static final Logger log = LoggerFactory.getLogger(SetProcessIdTool.class);

    /**
     * Built once when the component is created and shared by every call.
     */
    private final Tool toolDefinition;
    private final TypesFactory typesFactory;

    public SetProcessIdTool(
            final TypesFactory typesFactory
    ) {
        this.typesFactory = typesFactory;

        // A single string property; the library requires a mutable map, and this one is not
        // changed after construction.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("id", typesFactory.produceStringType());

        // Only id is allowed and required, because the additionalProperties flag is false.
        McpSchema.JsonSchema jsonSchema = new McpSchema.JsonSchema(
                "object",
                parameters,
                List.of("id"),
                false
        );
        // Example of the rule: the process name "Order Approval" gives the id "order_approval".
        final String description = "Sets the ID of the process in the process map builder.\\n" +
                "<rules>\\n" +
                " > Process id is created based on the process name.\\n" +
                " >If the Process name consists of several words, each word should be separated by the character \"_\" and the whole process id must be in lower case.\\n" +
                "</rules>";
        this.toolDefinition = new Tool("set_process_id", description, jsonSchema);
    }

    @Override
    public McpSchema.CallToolResult apply(
            McpSyncServerExchange mcpSyncServerExchange,
            Map<String, Object> stringObjectMap
    ) {
        // A non-string value throws on the cast, and a missing key gives null text.
        final String id = (String) stringObjectMap.get("id");
        // There is one content item, and the error flag is false.
        return new McpSchema.CallToolResult(List.of(
                new McpSchema.TextContent(id)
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
