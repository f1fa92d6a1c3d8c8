package com.valdador.pwfl.workflow.editor.mcp.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.workflow.editor.mcp.server.LocalMcpServerTransport;

import io.modelcontextprotocol.spec.McpClientTransport;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.JSONRPCMessage;

import java.util.function.Function;

import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.core.scheduler.Schedulers;

/**
 * Client side of the in-memory MCP pipe: what the client sends goes straight into the server
 * transport's inbound sink, what the server sends arrives in this transport's inbound sink.
 */
public class LocalMcpClientTransport implements McpClientTransport {

    private final Sinks.Many<JSONRPCMessage> inboundSink;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private LocalMcpServerTransport serverTransport;

    public LocalMcpClientTransport() {
        this.inboundSink = Sinks.many().unicast().onBackpressureBuffer();
    }

    public void setServerTransport(LocalMcpServerTransport serverTransport) {
        this.serverTransport = serverTransport;
    }

    /**
     * Hands every message from the server to the client session's handler; may run once per
     * instance (unicast sink).
     */
    @Override
    public Mono<Void> connect(Function<Mono<JSONRPCMessage>, Mono<JSONRPCMessage>> handler) {
        return Mono.fromRunnable(() -> this.inboundSink.asFlux()
                .flatMap(message -> Mono.just(message).transform(handler))
                .subscribe());
    }

    @Override
    public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message) {
        return this.serverTransport.getInboundSink()
                .tryEmitNext(message)
                .isSuccess()
                ? Mono.empty()
                : Mono.error(new RuntimeException("Failed to enqueue message"));
    }

    @Override
    public Mono<Void> closeGracefully() {
        return Mono.defer(() -> {
            this.inboundSink.tryEmitComplete();
            return Mono.<Void>empty();
        }).subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public <T> T unmarshalFrom(Object data, TypeReference<T> typeRef) {
        return this.objectMapper.convertValue(data, typeRef);
    }

    public Sinks.Many<JSONRPCMessage> getInboundSink() {
        return inboundSink;
    }
}
