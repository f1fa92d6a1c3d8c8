/*
 * Stand-in for the LLM proxy (Plus Proxy) that com.valdador.pwfl.prompting.plusproxy.PlusProxyLlmService calls; no
 * language model exists here. It lets the project's code run: a small HTTP server on localhost that takes, at any
 * path, the request the program sends (PlusProxyLlmService.chatForJson, from the process map builder of the LLM
 * controller) and answers in the shape the client reads, by a plain deterministic rule from the request:
 * - chat completions {systemMessage, userMessage, responseFormat "json_object"} -> {"choices":[{"message":{"content"}}]}:
 *   the first JSON object of the system message taken as the answer's template: a field the JSON object
 *   of the user's message holds is copied from it, an object field whose fields cover the user's JSON object gets that
 *   object, other fields keep the template's example ("A|B" gives A, ids are made of the user's words), strings the
 *   short text of the user's words outside its JSON.
 * Other response formats and the responses API are sent by no caller of the program and are refused with 400.
 * A request without the Ocp-Apim-Subscription-Key header is refused with 401, a body that is no JSON with 400.
 * Start: java -cp <WEB-INF/classes>:<WEB-INF/lib/*> stub.llm.LlmProxyStandIn <port>
 */
package stub.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LlmProxyStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final int SHORT_TEXT_WORDS = 30;

    private final AtomicLong sequence = new AtomicLong();

    private LlmProxyStandIn() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port);
        System.out.println("LLM proxy stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the server on localhost; port 0 takes a free port (read it from getAddress()).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        LlmProxyStandIn standIn = new LlmProxyStandIn();
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, error("Only POST is served"));
                return;
            }
            String apiKey = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
            if (apiKey == null || apiKey.isBlank()) {
                reply(exchange, 401, error("Missing subscription key"));
                return;
            }
            JsonNode request;
            try {
                request = MAPPER.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                reply(exchange, 400, error("Body is no JSON: " + e.getMessage()));
                return;
            }
            if (request == null || !request.isObject()) {
                reply(exchange, 400, error("Body is no JSON object"));
            } else if ("json_object".equals(request.path("responseFormat").asText())) {
                reply(exchange, 200, chatCompletion(request));
            } else {
                reply(exchange, 400, error("The stand-in serves chat completions with responseFormat json_object only"));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, error(String.valueOf(e)));
        }
    }

    private JsonNode chatCompletion(JsonNode request) throws IOException {
        String systemMessage = request.path("systemMessage").asText("");
        String userMessage = request.path("userMessage").asText("");
        String content = MAPPER.writeValueAsString(fromTemplate(systemMessage, userMessage));
        ObjectNode message = NODES.objectNode().put("role", "assistant").put("content", content);
        ObjectNode choice = NODES.objectNode().put("index", 0).put("finish_reason", "stop");
        choice.set("message", message);
        ObjectNode response = NODES.objectNode().put("id", "chatcmpl-" + sequence.incrementAndGet()).put("object", "chat.completion");
        response.putArray("choices").add(choice);
        return response;
    }

    // ---- json_object: the system message's JSON example as template ----

    private static JsonNode fromTemplate(String systemMessage, String userMessage) {
        Found template = firstJsonObject(systemMessage);
        Found input = firstJsonObject(userMessage);
        String rest = input == null ? userMessage : userMessage.substring(input.end).isBlank()
                ? userMessage.substring(0, input.start) : userMessage.substring(input.end);
        List<String> words = words(withoutLabels(rest));
        if (template == null) {
            return input != null ? input.node : NODES.objectNode().put("text", String.join(" ", words));
        }
        return fill(template.node, input == null ? null : input.node, words, null);
    }

    private static JsonNode fill(JsonNode template, JsonNode input, List<String> words, String fieldName) {
        if (template.isObject()) {
            ObjectNode result = NODES.objectNode();
            Iterator<String> names = template.fieldNames();
            while (names.hasNext()) {
                String name = names.next();
                JsonNode example = template.get(name);
                if (input != null && input.isObject() && input.has(name)) {
                    result.set(name, input.get(name));
                } else if (example.isObject() && covers(example, input)) {
                    result.set(name, input);
                } else {
                    result.set(name, fill(example, null, words, name));
                }
            }
            return result;
        }
        if (template.isArray()) {
            return NODES.arrayNode();
        }
        if (template.isTextual()) {
            String example = template.asText();
            if (example.contains("|")) {
                String first = example.substring(0, example.indexOf('|')).trim();
                return "null".equals(first) ? NODES.nullNode() : NODES.textNode(first);
            }
            return NODES.textNode(isId(fieldName) ? id(words) : String.join(" ", words));
        }
        return template;
    }

    /**
     * Whether every field of the input object is one of the template object's fields.
     */
    private static boolean covers(JsonNode template, JsonNode input) {
        if (input == null || !input.isObject() || input.isEmpty()) {
            return false;
        }
        Iterator<String> names = input.fieldNames();
        while (names.hasNext()) {
            if (!template.has(names.next())) {
                return false;
            }
        }
        return true;
    }

    private record Found(JsonNode node, int start, int end) {
    }

    /**
     * The first balanced {...} of the text that parses as JSON.
     */
    private static Found firstJsonObject(String text) {
        for (int start = text.indexOf('{'); start >= 0; start = text.indexOf('{', start + 1)) {
            int end = matchingBrace(text, start);
            if (end < 0) {
                continue;
            }
            try {
                JsonNode node = MAPPER.readTree(text.substring(start, end + 1));
                if (node != null && node.isObject()) {
                    return new Found(node, start, end + 1);
                }
            } catch (IOException e) {
                // not JSON: try the next brace
            }
        }
        return null;
    }

    private static int matchingBrace(String text, int start) {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    // ---- words of the prompt ----

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(text == null ? "" : text);
        while (matcher.find() && words.size() < SHORT_TEXT_WORDS) {
            words.add(matcher.group());
        }
        return words;
    }

    /**
     * The text without its label lines ("Request:"), so the words are those of the request itself.
     */
    private static String withoutLabels(String text) {
        StringBuilder result = new StringBuilder();
        for (String line : text.split("\\R")) {
            if (!line.trim().endsWith(":")) {
                result.append(line).append('\n');
            }
        }
        return result.toString();
    }

    private static boolean isId(String fieldName) {
        return fieldName != null && (fieldName.equals("id") || fieldName.endsWith("Id") || fieldName.endsWith("_id"));
    }

    private static String id(List<String> words) {
        String id = String.join("_", words.subList(0, Math.min(5, words.size()))).toLowerCase(Locale.ROOT);
        return id.isEmpty() ? "item" : id;
    }

    private static JsonNode error(String message) {
        ObjectNode error = NODES.objectNode();
        error.putObject("error").put("message", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
