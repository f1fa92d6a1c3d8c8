/*
 * Points a PlusProxyLlmService at a JDK HttpServer on a free local port and checks that a 400
 * answer surfaces as InvalidDataLlmException. The address the service calls is built from the
 * static baseUrl and path each time the default configuration is asked for. A test therefore picks
 * the endpoint by setting path before the call.
 */
package com.valdador.pwfl.prompting.plusproxy;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.valdador.pwfl.administration.application.plusproxy.EditPlusProxyApplicationDto;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationDto;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationService;
import com.valdador.pwfl.prompting.InvalidDataLlmException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The LLM proxy client against a local HTTP server standing for the proxy: a refused request (4xx)
 * is reported as invalid data (the answered call is ProcessMapChatOverProxyTest's).
 */
class PlusProxyLlmServiceTest {

    private static HttpServer server;
    private static String baseUrl;
    /**
     * Each test sets this before calling the service. The service field is built earlier, which
     * works only because the URL is assembled later, in findDefaultConfiguration.
     */
    private static String path;

    private final PlusProxyLlmService service = new PlusProxyLlmService(new DefaultApplication());

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port. The real port is read back into baseUrl after
        // start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // This is the only context: any request to /refusing gets status 400 with a JSON error
        // body.
        server.createContext("/refusing", exchange -> reply(exchange, 400, "{\"error\":\"content flagged\"}"));
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void refusedRequestIsInvalidData() {
        path = "/refusing";

        assertThrows(InvalidDataLlmException.class, () -> service.chatForJson("system", "user"));
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // Headers must be sent before the body is written. Passing the byte length sends a fixed
        // Content-Length, and close ends the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The stored proxy configuration: one default application pointing at the local server.
     */
    private static class DefaultApplication implements PlusProxyApplicationService {

        @Override
        public Optional<PlusProxyApplicationDto> findDefaultConfiguration() {
            // Built on each call from the current baseUrl and path, so the path set by the test is
            // the one used.
            return Optional.of(new PlusProxyApplicationDto("default", "local", true, baseUrl + path, "key-1"));
        }

        @Override
        public List<PlusProxyApplicationDto> getAll() {
            // Every other operation throws, as the test supplies only a default configuration.
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<PlusProxyApplicationDto> findById(String id) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PlusProxyApplicationDto create(PlusProxyApplicationDto application) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PlusProxyApplicationDto update(String id, EditPlusProxyApplicationDto application) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void delete(String id) {
            throw new UnsupportedOperationException();
        }
    }
}
