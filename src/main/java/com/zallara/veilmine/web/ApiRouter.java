/*
 * Serves every panel request from one handler: route turns the request into a Response record, and
 * handle writes that record out and closes the exchange. The method and path are joined into one
 * key, such as "GET /api/status", and matched first against the public routes. Any other path
 * outside /api/ gets 404, while an /api/ path must pass authentication and then the CSRF check
 * before a second switch on the same key dispatches to a controller or to storage. Storage futures
 * are joined, so the HTTP thread waits for them.
 */
package com.zallara.veilmine.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.zallara.veilmine.VeilMinePlugin;
import com.zallara.veilmine.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles every path of the web panel. The page, its assets, /health, /api/ping and the login are
 * public; every other /api/ route needs a login, and a POST also needs the CSRF token.
 */
public final class ApiRouter implements HttpHandler {
    /**
     * Pulls the string value of a "token" field out of the raw login body without a JSON parser;
     * for {"token": "abc"} group 1 is abc, and the value ends at its first double quote.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");
    private static final String JSON = "application/json; charset=utf-8";
    private final VeilMinePlugin plugin;
    private final AuthTokenManager auth;

    public ApiRouter(VeilMinePlugin plugin, AuthTokenManager auth) {
        this.plugin = plugin;
        this.auth = auth;
    }

    /**
     * The response is built completely before anything is sent, so a failing route still gets a
     * 500 JSON reply.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The finally closes the exchange even when sending the headers or writing the body
        // throws.
        try {
            Response response;
            try {
                response = route(exchange, exchange.getRequestURI().getPath());
            } catch (Exception exception) {
                plugin.getLogger().log(Level.WARNING, "Web request " + exchange.getRequestURI().getPath() + " failed.", exception);
                response = json(500, Map.of("ok", false, "error", "INTERNAL_ERROR", "message", "The request failed; see the server log."));
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType());
            // The exact byte length gives a fixed-length reply; HttpExchange treats a length of 0
            // as chunked, which an empty asset would produce.
            exchange.sendResponseHeaders(response.status(), response.body().length);
            exchange.getResponseBody().write(response.body());
        } finally {
            exchange.close();
        }
    }

    private Response route(HttpExchange exchange, String path) throws IOException {
        // getPath carries no query string, so "GET /api/player?name=Steve" becomes the key "GET
        // /api/player"; the method must match in case exactly.
        String route = exchange.getRequestMethod() + " " + path;
        switch (route) {
            case "GET /":
                return asset(StaticAssets.INDEX, "text/html");
            case "GET /assets/app.css":
                return asset(StaticAssets.APP_CSS, "text/css");
            case "GET /assets/app.js":
                return asset(StaticAssets.APP_JS, "application/javascript");
            case "GET /health":
                return json(200, Map.of("ok", true));
            case "GET /api/ping":
                return json(200, Map.of("ok", true, "pong", true));
            case "POST /api/auth/login":
                return login(exchange);
            default:
                break;
        }
        // A non-API path that no public case matched, such as POST /, gets 404 with no auth check.
        if (!path.startsWith("/api/")) {
            return notFound();
        }
        // Authentication runs before the route is known, so an unknown /api/ path answers 401 to a
        // caller who is not logged in and 404 only to one who is.
        AuthTokenManager.AuthResult authResult = auth.authenticate(exchange);
        if (!authResult.authenticated()) {
            return json(401, Map.of("ok", false, "error", authResult.error(), "message", authResult.message()));
        }
        // This runs only after a successful authentication, so a bad session reports 401, never
        // 403.
        if (!auth.csrfValid(exchange, authResult, path)) {
            return json(403, Map.of("ok", false, "error", "CSRF", "message", "Missing or invalid CSRF token."));
        }
        // Only the player, logs and review routes read it; a missing key gives null from get.
        Map<String, String> query = auth.query(exchange);
        // The same key again; an authenticated request with a known path but another method, such
        // as GET /api/alerts/review, falls to notFound.
        return switch (route) {
            // Map.of rejects null values, so a null from any of these calls ends in the 500 reply.
            case "GET /api/status" -> json(200, Map.of("ok", true, "authenticated", true,
                    "web", plugin.webPanel().statusLine(),
                    "storage", plugin.storage().statusLine(),
                    "storageStarted", plugin.storage().isStarted(),
                    "compatibility", plugin.compatibility().report()));
            case "GET /api/dashboard" -> json(200, new DashboardController(plugin).overview());
            case "GET /api/alerts" -> json(200, new AlertsController(plugin).alerts());
            case "GET /api/player" -> json(200, new PlayerController(plugin).player(query.getOrDefault("name", "")));
            case "GET /api/config" -> json(200, new ConfigController(plugin).config());
            // Each report is flattened to id, uuid as text, name, path and createdAt; a null among
            // them fails Map.of and gives 500.
            case "GET /api/reports" -> json(200, Map.of("reports", plugin.storage().reports(50).join().stream()
                    .map(r -> Map.of("id", r.id(), "uuid", r.uuid().toString(), "name", r.name(), "path", r.path(), "createdAt", r.createdAt()))
                    .toList()));
            // type passes through as given, null when absent.
            case "GET /api/logs" -> json(200, Map.of("lines", plugin.storage().recentLogLines(query.get("type"), lines(query.get("lines")))));
            case "POST /api/alerts/review" -> review(query.get("id"));
            default -> notFound();
        };
    }

    /**
     * An empty string is sent as the token when the body has no token field; a failed login
     * answers with the status code its result carries.
     */
    private Response login(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher matcher = TOKEN_PATTERN.matcher(body);
        AuthTokenManager.LoginResult result = auth.login(matcher.find() ? matcher.group(1) : "",
                exchange.getRemoteAddress().getAddress().getHostAddress());
        if (!result.success()) {
            return json(result.statusCode(), Map.of("ok", false, "error", result.error(), "message", result.message()));
        }
        // A LinkedHashMap, since csrfToken is null while CSRF is off.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("ok", true);
        values.put("sessionToken", result.sessionToken());
        values.put("csrfToken", result.csrfToken());
        values.put("expiresAt", result.expiresAt());
        values.put("usingDefaultToken", result.usingDefaultToken());
        return json(200, values);
    }

    /**
     * Long.parseLong throws NumberFormatException for null too, so a missing id and an id like
     * "abc" both give 400.
     */
    private Response review(String id) {
        long alertId;
        try {
            alertId = Long.parseLong(id);
        } catch (NumberFormatException exception) {
            return json(400, Map.of("ok", false, "error", "BAD_REQUEST", "message", "Missing or invalid id."));
        }
        plugin.storage().markAlertReviewed(alertId).join();
        return json(200, Map.of("ok", true));
    }

    /**
     * A missing or unreadable number gives the default of 100 lines.
     */
    private static int lines(String value) {
        try {
            // No range check: "0" or "-5" is passed on unchanged.
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return 100;
        }
    }

    /**
     * The resource is read fully on every request and its stream closed; the type gains a charset,
     * so "text/css" becomes "text/css; charset=utf-8".
     */
    private Response asset(String path, String type) throws IOException {
        try (InputStream input = plugin.getResource(path)) {
            return input == null ? notFound() : new Response(200, type + "; charset=utf-8", input.readAllBytes());
        }
    }

    private static Response notFound() {
        return json(404, Map.of("ok", false, "error", "NOT_FOUND"));
    }

    private static Response json(int status, Map<String, ?> values) {
        return json(status, JsonUtil.object(values));
    }

    private static Response json(int status, String body) {
        return new Response(status, JSON, body.getBytes(StandardCharsets.UTF_8));
    }

    private record Response(int status, String contentType, byte[] body) {
    }
}
