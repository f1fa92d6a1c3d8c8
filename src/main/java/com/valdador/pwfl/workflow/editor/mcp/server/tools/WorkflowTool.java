/*
 * Joins the call handler and the tool definition in one type, so a single object can fill both
 * parts of a server tool specification.
 */
package com.valdador.pwfl.workflow.editor.mcp.server.tools;

import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;
import java.util.function.BiFunction;

public abstract class WorkflowTool implements BiFunction<McpSyncServerExchange, Map<String, Object>, McpSchema.CallToolResult>, Toolable {
}
