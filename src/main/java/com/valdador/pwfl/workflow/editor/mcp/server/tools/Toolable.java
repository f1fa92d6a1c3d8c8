/*
 * Gives the MCP tool definition that the server registers for an implementation.
 */
package com.valdador.pwfl.workflow.editor.mcp.server.tools;

import io.modelcontextprotocol.spec.McpSchema.Tool;

public interface Toolable {

    Tool getToolDefinition();

}
