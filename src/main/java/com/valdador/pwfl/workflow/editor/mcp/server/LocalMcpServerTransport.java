/*
 * Server end of the in-process pipe. Messages placed in its inbound sink are fed to an MCP server
 * session, and the server's outgoing messages are pushed straight into the paired client
 * transport's sink. setClientTransport must be called before any traffic, and initProcessing must
 * run once a session exists.
 */
package com.valdador.pwfl.workflow.editor.mcp.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.workflow.editor.mcp.client.LocalMcpClientTransport;

import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.JSONRPCMessage;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransport;

import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

public class LocalMcpServerTransport implements McpServerTransport {

    private final Sinks.Many<JSONRPCMessage> inboundSink;
    private ObjectMapper objectMapper = new ObjectMapper();
    private LocalMcpClientTransport clientTransport;

    public LocalMcpServerTransport() {
        // A unicast sink buffers messages until its one subscriber arrives and accepts only that
        // single subscriber. Because of this, initProcessing must not subscribe twice.
        this.inboundSink = Sinks.many().unicast().onBackpressureBuffer();
    }

    public void setClientTransport(LocalMcpClientTransport clientTransport) {
        this.clientTransport = clientTransport;
    }

    public void initProcessing(McpServerSession session) {
        handleIncomingMessages(session);
    }

    private void handleIncomingMessages(McpServerSession session) {
        this.inboundSink.asFlux()
                .flatMap(session::handle)
                .doOnTerminate(() -> {
                    // When the inbound stream ends or fails, the client's stream is completed too,
                    // so the client side sees the end of the connection.
                    this.clientTransport.getInboundSink().tryEmitComplete();
                })
                .subscribe();
    }

    @Override
    public Mono<Void> closeGracefully() {
        // Defer postpones completion until a caller subscribes, rather than completing the sink
        // when closeGracefully is called.
        return Mono.<Void>defer(() -> {
            this.inboundSink.tryEmitComplete();
            return Mono.empty();
        }).subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message) {
        // tryEmitNext does not block or retry. Any failed emission, for example into a completed
        // sink, becomes an error for the caller.
        return this.clientTransport.getInboundSink()
                .tryEmitNext(message)
                .isSuccess()
                ? Mono.empty()
                : Mono.error(new RuntimeException("Failed to enqueue message"));
    }

    @Override
    public <T> T unmarshalFrom(Object data, TypeReference<T> typeRef) {
        return this.objectMapper.convertValue(data, typeRef);
    }

    public Sinks.Many<JSONRPCMessage> getInboundSink() {
        return inboundSink;
    }
}
