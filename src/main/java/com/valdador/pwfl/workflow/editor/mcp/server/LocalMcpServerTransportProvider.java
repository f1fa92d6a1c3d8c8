/*
 * Supplies the MCP server with its single session on the local server transport. When the server
 * hands it a session factory, it creates the session and starts message processing. Notifications
 * and shutdown are delegated to that session.
 */
package com.valdador.pwfl.workflow.editor.mcp.server;

import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class LocalMcpServerTransportProvider implements McpServerTransportProvider {

    private static final Logger log = LoggerFactory.getLogger(LocalMcpServerTransportProvider.class);
    /**
     * Must be set through setServerTransport before setSessionFactory runs, because the session is
     * created on this transport.
     */
    LocalMcpServerTransport serverTransport;

    private McpServerSession session;

    @Override
    public void setSessionFactory(final McpServerSession.Factory sessionFactory) {
        // Only one session exists. A second call would replace it and try to subscribe again to
        // the transport's unicast sink.
        this.session = sessionFactory.create(this.serverTransport);
        this.serverTransport.initProcessing(this.session);
    }

    public void setServerTransport(
            LocalMcpServerTransport serverTransport
    ) {
        this.serverTransport = serverTransport;
    }

    @Override
    public Mono<Void> notifyClients(final String method, final Map<String, Object> params) {
        if (this.session == null) {
            // The call fails immediately when no session has been created yet.
            return Mono.error(new McpError("No session to close"));
        }

        return this.session.sendNotification(method, params)
                .doOnError(e -> {
                    // The error is logged and still passed on to the subscriber.
                    log.error("Failed to send notification: {}", e.getMessage());
                });
    }

    @Override
    public Mono<Void> closeGracefully() {
        if (this.session == null) {
            // Closing before any session exists does nothing.
            return Mono.empty();
        }
        return this.session.closeGracefully();
    }
}
