/*
 * Stand-in for Google Drive (API v3) and Google's OAuth token endpoint, for the calls of
 * com.valdador.pwfl.google.drive.GoogleDriveApi and GoogleDriveApiClient with a service account (WORKSPACE); no Google
 * service exists here. A small HTTP server on localhost that keeps what it is sent in memory:
 * - POST /token (grant_type jwt-bearer with the service account's signed assertion) issues a bearer token for the
 *   account named in the assertion (claim "iss"); every Drive call must carry an issued token, else 401.
 * - GET /drive/v3/drives/{id}: the shared drive, made at first use (the account may add, delete, share, download).
 * - POST /upload/drive/v3/files?uploadType=resumable (file metadata), then PUT to the session address it returns
 *   (content): stores the file, the uploading account gets the "organizer" permission; uploadType=multipart likewise.
 * - GET /drive/v3/files/{id}?alt=media (content; also under /download), DELETE /drive/v3/files/{id} (404 when not there),
 *   GET/POST /drive/v3/files/{id}/permissions, DELETE /drive/v3/files/{id}/permissions/{permissionId}.
 * Conversions (export, native Google documents) are not served (400).
 * Start: java -cp <WEB-INF/classes>:<WEB-INF/lib/*> stub.gdrive.GoogleDriveStandIn <port>; the program finds it through
 * the system property plusworkflow.google.drive.url=http://localhost:<port>/ and the default Google API configuration
 * (token_uri http://localhost:<port>/token, see GoogleDriveStandInSetting).
 */
package stub.gdrive;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class GoogleDriveStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final Pattern DRIVE_PATH = Pattern.compile("/drive/v3/drives/([^/]+)");
    private static final Pattern FILE_PATH = Pattern.compile("(?:/download)?/drive/v3/files/([^/]+)(/permissions(?:/([^/]+))?)?");
    private static final Pattern MULTIPART_BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private final int port;
    private final AtomicLong sequence = new AtomicLong();
    /** issued token -> account (client e-mail) */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> drives = new ConcurrentHashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    /** resumable upload session -> file metadata and account */
    private final Map<String, StoredFile> sessions = new ConcurrentHashMap<>();

    private GoogleDriveStandIn(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = start(port);
        System.out.println("Google Drive stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the server on localhost; port 0 takes a free port (read it from getAddress()).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        GoogleDriveStandIn standIn = new GoogleDriveStandIn(server.getAddress().getPort());
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            // Only uploadType, upload_id and alt are read from the query. Other parameters, such
            // as fields or supportsAllDrives, are ignored, so responses are never narrowed to the
            // requested fields as Drive's are.
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            if (path.equals("/token") && "POST".equals(method)) {
                token(exchange, form(new String(body, StandardCharsets.UTF_8)));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String account = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (account == null) {
                reply(exchange, 401, error(401, "Request had invalid authentication credentials."));
                return;
            }
            Matcher drive = DRIVE_PATH.matcher(path);
            Matcher file = FILE_PATH.matcher(path);
            if (drive.matches() && "GET".equals(method)) {
                // Any drive id is answered and remembered with full capabilities, where Drive
                // replies 404 for a shared drive that does not exist or that the caller cannot
                // see.
                reply(exchange, 200, drives.computeIfAbsent(drive.group(1), this::newDrive));
            } else if (path.equals("/upload/drive/v3/files")) {
                upload(exchange, method, query, account, body);
            } else if (file.matches()) {
                file(exchange, method, query, account, file, body);
            } else {
                reply(exchange, 400, error(400, "Not served by the stand-in: " + method + " " + path));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, error(500, String.valueOf(e)));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String assertion = form.get("assertion");
        String[] parts = assertion == null ? new String[0] : assertion.split("\\.");
        // Only the issuer claim of the assertion's payload is read; its signature, audience and
        // expiry are not checked, unlike Google's token endpoint, which verifies the signed
        // assertion before issuing a token.
        String account = parts.length == 3 ? MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1])).path("iss").asText("") : "";
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || account.isBlank()) {
            reply(exchange, 400, NODES.objectNode().put("error", "invalid_grant").put("error_description", "A jwt-bearer assertion naming its issuer is required"));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        tokens.put(accessToken, account);
        // The token is kept until the server stops, and no call checks the stated expiry, whereas
        // Google's access tokens stop working once expires_in has passed.
        reply(exchange, 200, NODES.objectNode().put("access_token", accessToken).put("expires_in", 3599).put("token_type", "Bearer"));
    }

    private ObjectNode newDrive(String id) {
        ObjectNode drive = NODES.objectNode().put("id", id).put("name", "Shared drive " + id);
        drive.putObject("capabilities").put("canAddChildren", true).put("canDeleteChildren", true).put("canShare", true).put("canDownload", true);
        return drive;
    }

    private void upload(HttpExchange exchange, String method, Map<String, String> query, String account, byte[] body) throws IOException {
        String type = query.get("uploadType");
        if ("resumable".equals(type) && "POST".equals(method)) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, new StoredFile(metadata(body), account));
            exchange.getResponseHeaders().add("Location", "http://localhost:" + port + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
            reply(exchange, 200, null);
        } else if ("resumable".equals(type) && "PUT".equals(method) && sessions.containsKey(query.get("upload_id"))) {
            StoredFile stored = sessions.remove(query.get("upload_id"));
            stored.content = body;
            JsonNode result = store(stored);
            reply(exchange, result.has("error") ? 400 : 200, result);
        } else if ("multipart".equals(type) && "POST".equals(method)) {
            Matcher boundary = MULTIPART_BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            String[] parts = boundary.find() ? new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary.group(1))) : new String[0];
            if (parts.length < 3) {
                reply(exchange, 400, error(400, "Multipart body with metadata and content expected"));
                return;
            }
            StoredFile stored = new StoredFile(metadata(partBody(parts[1]).getBytes(StandardCharsets.ISO_8859_1)), account);
            stored.content = partBody(parts[2]).getBytes(StandardCharsets.ISO_8859_1);
            JsonNode result = store(stored);
            reply(exchange, result.has("error") ? 400 : 200, result);
        } else {
            reply(exchange, 400, error(400, "Unknown upload: " + method + " uploadType=" + type));
        }
    }

    private JsonNode store(StoredFile stored) {
        if (stored.metadata.path("mimeType").asText("").startsWith("application/vnd.google-apps.")) {
            return error(400, "Conversion to Google documents is not served by the stand-in");
        }
        stored.metadata.put("id", "gd" + sequence.incrementAndGet());
        addPermission(stored, NODES.objectNode().put("type", "user").put("role", "organizer").put("emailAddress", stored.owner));
        files.put(stored.metadata.get("id").asText(), stored);
        return NODES.objectNode().put("id", stored.metadata.get("id").asText());
    }

    private void file(HttpExchange exchange, String method, Map<String, String> query, String account, Matcher path, byte[] body) throws IOException {
        // The calling account is not compared with the file's permissions: any holder of an issued
        // token may read, delete or re-share any stored file, unlike Drive, which refuses callers
        // without access.
        StoredFile stored = files.get(path.group(1));
        if (stored == null) {
            reply(exchange, 404, error(404, "File not found: " + path.group(1) + "."));
            return;
        }
        boolean permissions = path.group(2) != null;
        if (!permissions && "GET".equals(method) && "media".equals(query.get("alt"))) {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, stored.content.length == 0 ? -1 : stored.content.length);
            exchange.getResponseBody().write(stored.content);
        } else if (!permissions && "GET".equals(method)) {
            reply(exchange, 200, stored.metadata);
        } else if (!permissions && "DELETE".equals(method)) {
            files.remove(path.group(1));
            reply(exchange, 204, null);
        } else if (permissions && path.group(3) == null && "GET".equals(method)) {
            ObjectNode list = NODES.objectNode().put("kind", "drive#permissionList");
            list.putArray("permissions").addAll(stored.permissions.values());
            reply(exchange, 200, list);
        } else if (permissions && path.group(3) == null && "POST".equals(method)) {
            ObjectNode permission = (ObjectNode) MAPPER.readTree(body);
            if (permission.path("type").asText("").isBlank() || permission.path("role").asText("").isBlank()) {
                reply(exchange, 400, error(400, "The permission type and role are required."));
                return;
            }
            reply(exchange, 200, addPermission(stored, permission));
        } else if (permissions && path.group(3) != null && "DELETE".equals(method)) {
            boolean removed = stored.permissions.remove(path.group(3)) != null;
            reply(exchange, removed ? 204 : 404, removed ? null : error(404, "Permission not found: " + path.group(3) + "."));
        } else {
            reply(exchange, 400, error(400, "Not served by the stand-in: " + method + " " + exchange.getRequestURI()));
        }
    }

    private ObjectNode addPermission(StoredFile stored, ObjectNode permission) {
        permission.put("id", "perm" + sequence.incrementAndGet()).put("kind", "drive#permission");
        stored.permissions.put(permission.get("id").asText(), permission);
        return permission;
    }

    private static ObjectNode metadata(byte[] body) throws IOException {
        JsonNode json = body.length == 0 ? null : MAPPER.readTree(body);
        return json instanceof ObjectNode object ? object : NODES.objectNode();
    }

    /** The body of one multipart part: what follows its blank line, without the closing line break. */
    private static String partBody(String part) {
        int start = part.indexOf("\r\n\r\n");
        String body = start < 0 ? "" : part.substring(start + 4);
        return body.endsWith("\r\n") ? body.substring(0, body.length() - 2) : body;
    }

    private static final class StoredFile {
        final ObjectNode metadata;
        final String owner;
        final Map<String, ObjectNode> permissions = new LinkedHashMap<>();
        byte[] content = new byte[0];

        StoredFile(ObjectNode metadata, String owner) {
            this.metadata = metadata;
            this.owner = owner;
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JsonNode error(int code, String message) {
        ObjectNode error = NODES.objectNode();
        ObjectNode details = error.putObject("error").put("code", code).put("message", message);
        details.putArray("errors").addObject().put("message", message).put("domain", "global");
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
