/*
 * Starts a Spring context from McpConfiguration plus the basic tool and type factories, takes the
 * McpSyncClient bean, and checks the exact set of tools it lists, one successful tool call and the
 * error raised for an unknown tool.
 */
package com.valdador.pwfl.workflow.editor.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.workflow.editor.mcp.configuration.McpConfiguration;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.basic.factory.BasicToolsFactory;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.types.TypesFactory;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The program's MCP server as McpConfiguration builds it: the client of the configuration talks to
 * the server over the in-memory transports, lists the process map tools and calls them.
 */
class McpServerTest {

    @Test
    void clientListsAndCallsTheProcessMapToolsOfTheLocalServer() {
        // Try-with-resources closes the context when the test ends.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                McpConfiguration.class, BasicToolsFactory.class, TypesFactory.class)) {
            McpSyncClient client = context.getBean(McpSyncClient.class);

            // Sorting makes the comparison independent of the order in which tools were
            // registered.
            List<String> tools = client.listTools().tools().stream().map(McpSchema.Tool::name).sorted().collect(Collectors.toList());
            assertEquals(List.of("create_activity", "create_transition", "create_variable", "set_process_id", "set_process_name"), tools);

            McpSchema.CallToolResult activity = client.callTool(
                    new McpSchema.CallToolRequest("create_activity", Map.of("id", "check_invoice", "name", "Check invoice")));
            // isError may be null; Boolean.TRUE.equals treats null as success.
            assertFalse(Boolean.TRUE.equals(activity.isError()));
            // The tool answers with the id and the name as two text contents, in that order.
            assertEquals(List.of("check_invoice", "Check invoice"), texts(activity));

            // The client raises the unknown tool as McpError rather than returning an error
            // result.
            McpError unknownTool = assertThrows(McpError.class, () -> client.callTool(
                    new McpSchema.CallToolRequest("delete_process", Map.of("id", "invoice"))));
            // The failure message is printed if the tool name is missing from the error message.
            assertTrue(unknownTool.getMessage().contains("delete_process"), unknownTool.getMessage());
        }
    }

    private static List<String> texts(McpSchema.CallToolResult result) {
        // The cast expects every content item to be text; any other content type ends in
        // ClassCastException.
        return result.content().stream().map(content -> ((McpSchema.TextContent) content).text()).collect(Collectors.toList());
    }
}
