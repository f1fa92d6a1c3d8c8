/*
 * Stand-in for Microsoft Graph and its token endpoint, for the OneDrive calls of com.valdador.pwfl.microsoft.graph.GraphApi
 * and GraphApiClient (application permissions); no Microsoft service exists here. A small HTTP server on localhost that
 * keeps what it is sent in memory:
 * - POST /{tenant}/oauth2/v2.0/token (client_credentials or refresh_token, with client_id and client_secret) issues a
 *   bearer token; every Graph call must carry an issued token, else 401 InvalidAuthenticationToken.
 * - /v1.0/users/{id}/drive and /v1.0/me/drive: one drive per user (me = the token's client), made at first use;
 *   GET .../drive, PUT .../root:/{path}:/content (stores the file, 201 with the item), GET/DELETE .../items/{id},
 *   PUT/GET .../items/{id}/content, POST .../items/{id}/invite (one permission per recipient and role),
 *   GET .../items/{id}/permissions, DELETE .../items/{id}/permissions/{permissionId}.
 * - GET /v1.0/users lists the users whose drives exist; /v1.0/sites and /v1.0/groups hold nothing (empty lists).
 * Items get webUrl http://localhost:<port>/personal/{user}/_layouts/15/Doc.aspx?sourcedoc={id} (the form the program cuts
 * at "_layout"). Content conversion (?format=) is not served (400).
 * Start: java -cp <WEB-INF/classes>:<WEB-INF/lib/*> stub.graph.GraphStandIn <port>; the program finds it through the
 * system properties plusworkflow.microsoft.login.url=http://localhost:<port> and
 * plusworkflow.microsoft.graph.url=http://localhost:<port>/v1.0, and the default Graph configuration (GraphStandInSetting).
 */
package stub.graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GraphStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final Pattern TOKEN_PATH = Pattern.compile("/([^/]+)/oauth2/v2\\.0/token");
    private static final Pattern DRIVE_PATH = Pattern.compile("/v1\\.0/(?:users/([^/]+)|me)/drive(/.*)?");
    private static final Pattern UPLOAD_PATH = Pattern.compile("/root:/+(.+):/content");
    private static final Pattern ITEM_PATH = Pattern.compile("/items/([^/]+)(/content|/(?:microsoft\\.graph\\.)?invite|/permissions(?:/([^/]+))?)?");

    private final int port;
    private final AtomicLong sequence = new AtomicLong();
    /** issued token -> client id */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** drive owner -> item id -> item */
    private final Map<String, Map<String, Item>> drives = new ConcurrentHashMap<>();

    private GraphStandIn(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = start(port);
        System.out.println("Microsoft Graph stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the server on localhost; port 0 takes a free port (read it from getAddress()).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        GraphStandIn standIn = new GraphStandIn(server.getAddress().getPort());
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Matcher token = TOKEN_PATH.matcher(path);
            if (token.matches() && "POST".equals(method)) {
                token(exchange, form(new String(body, StandardCharsets.UTF_8)));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String client = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (client == null) {
                reply(exchange, 401, error("InvalidAuthenticationToken", "Access token is empty or not issued by this server"));
                return;
            }
            Matcher drive = DRIVE_PATH.matcher(path);
            if (drive.matches()) {
                String owner = drive.group(1) != null ? drive.group(1) : client;
                drive(exchange, method, owner, drive.group(2) == null ? "" : drive.group(2), body);
            } else if (path.equals("/v1.0/users") && "GET".equals(method)) {
                ArrayNode users = NODES.arrayNode();
                drives.keySet().forEach(user -> users.addObject().put("id", user).put("userPrincipalName", user));
                reply(exchange, 200, collection(users));
            } else if ((path.equals("/v1.0/sites") || path.equals("/v1.0/groups")) && "GET".equals(method)) {
                reply(exchange, 200, collection(NODES.arrayNode()));
            } else {
                reply(exchange, 400, error("invalidRequest", "Not served by the stand-in: " + method + " " + path));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, error("generalException", String.valueOf(e)));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String clientId = form.get("client_id");
        String grantType = form.get("grant_type");
        boolean known = "client_credentials".equals(grantType) || ("refresh_token".equals(grantType) && form.get("refresh_token") != null);
        if (isBlank(clientId) || isBlank(form.get("client_secret")) || !known) {
            ObjectNode error = NODES.objectNode().put("error", "invalid_request")
                    .put("error_description", "client_id, client_secret and a known grant_type are required");
            reply(exchange, 400, error);
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        tokens.put(accessToken, clientId);
        ObjectNode response = NODES.objectNode().put("token_type", "Bearer").put("expires_in", 3599).put("access_token", accessToken);
        if ("refresh_token".equals(grantType)) {
            response.put("refresh_token", UUID.randomUUID().toString());
        }
        reply(exchange, 200, response);
    }

    private void drive(HttpExchange exchange, String method, String owner, String rest, byte[] body) throws IOException {
        Map<String, Item> items = drives.computeIfAbsent(owner, o -> new ConcurrentHashMap<>());
        if (rest.isEmpty() && "GET".equals(method)) {
            reply(exchange, 200, NODES.objectNode().put("id", "drive-" + owner).put("driveType", "business"));
            return;
        }
        Matcher upload = UPLOAD_PATH.matcher(rest);
        if (upload.matches() && "PUT".equals(method)) {
            String itemPath = upload.group(1);
            int slash = itemPath.lastIndexOf('/');
            Item item = new Item("STANDIN" + sequence.incrementAndGet(), itemPath.substring(slash + 1),
                    "/drive/root:" + (slash < 0 ? "" : "/" + itemPath.substring(0, slash)), owner);
            item.content = body;
            items.put(item.id, item);
            reply(exchange, 201, item.json(port));
            return;
        }
        Matcher itemMatch = ITEM_PATH.matcher(rest);
        Item item = itemMatch.matches() ? items.get(itemMatch.group(1)) : null;
        if (item == null) {
            reply(exchange, itemMatch.matches() ? 404 : 400, error(itemMatch.matches() ? "itemNotFound" : "invalidRequest",
                    itemMatch.matches() ? "The resource could not be found." : "Not served by the stand-in: " + method + " " + rest));
            return;
        }
        String sub = itemMatch.group(2) == null ? "" : itemMatch.group(2);
        String query = exchange.getRequestURI().getRawQuery();
        if (sub.isEmpty() && "GET".equals(method)) {
            reply(exchange, 200, item.json(port));
        } else if (sub.isEmpty() && "DELETE".equals(method)) {
            items.remove(item.id);
            reply(exchange, 204, null);
        } else if (sub.equals("/content") && "PUT".equals(method)) {
            item.content = body;
            item.modified = Instant.now();
            reply(exchange, 200, item.json(port));
        } else if (sub.equals("/content") && "GET".equals(method) && (query == null || !query.contains("format="))) {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, item.content.length == 0 ? -1 : item.content.length);
            exchange.getResponseBody().write(item.content);
        } else if (sub.endsWith("invite") && "POST".equals(method)) {
            reply(exchange, 200, collection(invite(item, MAPPER.readTree(body))));
        } else if (sub.equals("/permissions") && "GET".equals(method)) {
            reply(exchange, 200, collection(NODES.arrayNode().addAll(item.permissions.values())));
        } else if (sub.startsWith("/permissions/") && "DELETE".equals(method)) {
            boolean removed = item.permissions.remove(itemMatch.group(3)) != null;
            reply(exchange, removed ? 204 : 404, removed ? null : error("itemNotFound", "No such permission"));
        } else {
            reply(exchange, 400, error("invalidRequest", "Not served by the stand-in: " + method + " " + rest + (query == null ? "" : "?" + query)));
        }
    }

    private ArrayNode invite(Item item, JsonNode request) {
        ArrayNode created = NODES.arrayNode();
        for (JsonNode recipient : request.path("recipients")) {
            ObjectNode permission = NODES.objectNode().put("id", "perm" + sequence.incrementAndGet());
            permission.set("roles", request.path("roles").deepCopy());
            permission.putObject("invitation").put("email", recipient.path("email").asText())
                    .put("signInRequired", request.path("requireSignIn").asBoolean());
            permission.putObject("grantedTo").putObject("user").put("displayName", recipient.path("email").asText());
            item.permissions.put(permission.get("id").asText(), permission);
            created.add(permission);
        }
        return created;
    }

    private static final class Item {
        final String id;
        final String name;
        final String parentPath;
        final String owner;
        final Map<String, ObjectNode> permissions = new LinkedHashMap<>();
        byte[] content = new byte[0];
        Instant modified = Instant.now();

        Item(String id, String name, String parentPath, String owner) {
            this.id = id;
            this.name = name;
            this.parentPath = parentPath;
            this.owner = owner;
        }

        ObjectNode json(int port) {
            ObjectNode json = NODES.objectNode().put("id", id).put("name", name).put("size", content.length)
                    .put("lastModifiedDateTime", modified.toString())
                    .put("webUrl", "http://localhost:" + port + "/personal/" + owner + "/_layouts/15/Doc.aspx?sourcedoc=" + id);
            json.putObject("parentReference").put("path", parentPath);
            json.putObject("file");
            return json;
        }
    }

    private static ObjectNode collection(ArrayNode values) {
        ObjectNode collection = NODES.objectNode();
        collection.set("value", values);
        return collection;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static JsonNode error(String code, String message) {
        ObjectNode error = NODES.objectNode();
        error.putObject("error").put("code", code).put("message", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
