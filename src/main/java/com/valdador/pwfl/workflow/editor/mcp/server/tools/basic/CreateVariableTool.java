/*
 * A Spring component that defines the "create_variable" MCP tool. The constructor builds a schema
 * in which id and name are strings and type is an enum restricted to the VariableType constant
 * names. It also puts the same names into the rule text. apply echoes the three arguments back as
 * text and has no side effects.
 */
package com.valdador.pwfl.workflow.editor.mcp.server.tools.basic;

import com.valdador.pwfl.workflow.editor.mcp.server.tools.WorkflowTool;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.types.TypesFactory;
import com.valdador.pwfl.api.workflow.process.map.VariableType;

import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CreateVariableTool extends WorkflowTool {

    private static final Logger log = LoggerFactory.getLogger(CreateVariableTool.class);

    /**
     * Built once in the constructor; the allowed type list is fixed at that moment.
     */
    private final Tool toolDefinition;
    private final TypesFactory typesFactory;

    public CreateVariableTool(
            final TypesFactory typesFactory
    ) {
        this.typesFactory = typesFactory;

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("id", typesFactory.produceStringType());
        parameters.put("name", typesFactory.produceStringType());
        // The enum values are the constant names from Enum::name, so the model must send exactly
        // those spellings.
        parameters.put("type", typesFactory.produceEnumType(
                Arrays.stream(VariableType.values())
                        .map(Enum::name)
                        .toList()
        ));

        // Id, name and type are all required, and additional properties are not allowed.
        McpSchema.JsonSchema jsonSchema = new McpSchema.JsonSchema(
                "object",
                parameters,
                List.of("id", "name", "type"),
                false

        );

        // The only %s is filled by String.format below, so any other percent sign added to this
        // text would have to be written as %%.
        final String description = "Creates a variable in the process map with the specified ID, name, and type\\n" +
                "<rules>\\n" +
                " > The variable name should be supplied by the user, if it is not - you should ask him about it first.\\n" +
                " > Variable id is created based on a variable name. If the variable name consists of several words, each word should be separated by the character \"_\".\\n" +
                " > In case a type of variable is not specified, ask the user about it first.\\n" +
                " > Only types from the following list are allowed: %s}.\\n" +
                "</rules>";
        // Each constant name is quoted and the names are joined with commas. With constants X and
        // Y, the placeholder becomes 'X','Y'.
        this.toolDefinition = new Tool("create_variable", String.format(description, Arrays.stream(VariableType.values())
                .map((variableType) -> String.format("'%s'", variableType.name()))
                .collect(Collectors.joining(","))), jsonSchema);
    }

    @Override
    public McpSchema.CallToolResult apply(
            McpSyncServerExchange mcpSyncServerExchange,
            Map<String, Object> stringObjectMap
    ) {
        // The type arrives as a string and is not converted to VariableType here. A missing key
        // gives null text.
        final String id = (String) stringObjectMap.get("id");
        final String name = (String) stringObjectMap.get("name");
        final String type = (String) stringObjectMap.get("type");
        // The result contains id, name and type in that order, with the error flag false.
        return new McpSchema.CallToolResult(List.of(
                new McpSchema.TextContent(id),
                new McpSchema.TextContent(name),
                new McpSchema.TextContent(type)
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
