/*
 * Builds an in-process MCP client and server that exchange JSON-RPC messages through reactive
 * sinks instead of a process or socket. The static block creates the three transport objects once
 * per class load and links them. The server bean is built first, registers every tool from
 * BasicToolsFactory and announces its capabilities. The client bean then connects through the same
 * linked transports and performs its handshake before Spring hands it out.
 */
package com.valdador.pwfl.workflow.editor.mcp.configuration;

import com.valdador.pwfl.workflow.editor.mcp.client.LocalMcpClientTransport;
import com.valdador.pwfl.workflow.editor.mcp.server.LocalMcpServerTransport;
import com.valdador.pwfl.workflow.editor.mcp.server.LocalMcpServerTransportProvider;
import com.valdador.pwfl.workflow.editor.mcp.server.tools.basic.factory.BasicToolsFactory;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpSchema.ClientCapabilities;
import io.modelcontextprotocol.spec.McpSchema.Implementation;
import io.modelcontextprotocol.spec.McpSchema.LoggingLevel;
import io.modelcontextprotocol.spec.McpSchema.LoggingMessageNotification;
import io.modelcontextprotocol.spec.McpSchema.ServerCapabilities;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class McpConfiguration {

    private static final Logger log = LoggerFactory.getLogger(McpConfiguration.class);

    /**
     * Static, so every bean built from this configuration shares one client/server pair. The sinks
     * inside them are single-use, so a second client or server bean would compete for the same
     * message streams.
     */
    private static final LocalMcpClientTransport clientTransport;
    private static final LocalMcpServerTransport serverTransport;
    private static final LocalMcpServerTransportProvider serverTransportProvider;

    static {
        clientTransport = new LocalMcpClientTransport();
        serverTransport = new LocalMcpServerTransport();
        serverTransportProvider = new LocalMcpServerTransportProvider();

        // The links must be set before any bean is built. The client emits into the server
        // transport's sink, the server emits into the client's sink, and the provider needs the
        // server transport before a session can be created on it.
        clientTransport.setServerTransport(serverTransport);
        serverTransport.setClientTransport(clientTransport);
        serverTransportProvider.setServerTransport(serverTransport);
    }

    /**
     * The server parameter is not used in the body. Declaring it makes Spring build the server
     * bean first, so the server side already drains its sink when initialize() sends the
     * handshake.
     */
    @Bean(destroyMethod = "close")
    public McpSyncClient stdioMcpSyncClient(
            @Autowired McpSyncServer mcpSyncServer
    ) {
        log.info("Initializing McpSyncClient for Local MCP Server");

        // Each request waits at most 30 seconds for its response.
        McpSyncClient client = McpClient.sync(clientTransport)
                .requestTimeout(Duration.ofSeconds(30))
                .capabilities(ClientCapabilities.builder()
                        .roots(true)
                        .sampling()
                        .build())
                .build();

        // Blocks bean creation until the initialize handshake with the local server completes or
        // times out.
        client.initialize();
        return client;
    }

    @Bean(destroyMethod = "close")
    public McpSyncServer mcpSyncServer(
            BasicToolsFactory basicToolsFactory
    ) {
        log.info("Initializing McpSyncServer with transport: {}", serverTransport);
        // Only tools and logging are advertised; prompts and resources are turned off.
        McpSyncServer syncServer = McpServer.sync(serverTransportProvider)
                .serverInfo(new Implementation("pwfl", "1.0.0"))
                .capabilities(ServerCapabilities.builder()
                        .tools(true)
                        .prompts(false)
                        .resources(false, false)
                        .logging()
                        .build())
                .build();

        // The notification is routed through the provider's notifyClients, which fails if no
        // session has been created yet.
        syncServer.loggingNotification(LoggingMessageNotification.builder()
                .level(LoggingLevel.INFO)
                .logger("custom-logger")
                .data("Server initialized")
                .build());

        // Each tool object serves as both the definition and the call handler of its
        // specification.
        basicToolsFactory.getTools().stream()
                .map(tool -> new McpServerFeatures.SyncToolSpecification(
                        tool.getToolDefinition(),
                        tool
                ))
                .forEach(syncServer::addTool);

        log.info("MCP Server initialized with capabilities: tools={}, prompts={}, resources={}",
                syncServer.getServerCapabilities().tools(),
                syncServer.getServerCapabilities().prompts(),
                syncServer.getServerCapabilities().resources()
        );
        return syncServer;
    }
}
