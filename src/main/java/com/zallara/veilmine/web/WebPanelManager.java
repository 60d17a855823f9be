/*
 * Runs an embedded HTTP panel server through start, stop and reload, and checks it by sending real
 * HTTP requests to it. start reads the enabled flag, host and port from the web config and builds
 * a new EmbeddedHttpServer whose ApiRouter shares the one AuthTokenManager. It then records either
 * running or the startup error. diagnose and testLogin send loopback requests through request, log
 * in with the configured token, take the session token from the JSON reply and send it back as a
 * Bearer header. Each result becomes a PASS, WARN or FAIL line. The auth manager is created once
 * and kept across restarts, so its sessions last through a reload unless the plugin is disabled.
 */
package com.zallara.veilmine.web;

import com.zallara.veilmine.VeilMinePlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebPanelManager {
    /**
     * Captures the characters between the quotes of the first sessionToken value, allowing
     * whitespace around the colon; the capture ends at the next double quote.
     */
    private static final Pattern SESSION_TOKEN_PATTERN = Pattern.compile("\"sessionToken\"\\s*:\\s*\"([^\"]+)\"");

    private final VeilMinePlugin plugin;
    /**
     * Replaced on each enabled start and stays null until the first one.
     */
    private EmbeddedHttpServer server;
    /**
     * Created on the first enabled start and then kept, so the same token and sessions carry over
     * to later starts.
     */
    private AuthTokenManager auth;
    /**
     * True only after server.start returned without an IOException; cleared by stop and by a
     * failed start.
     */
    private boolean running;
    /**
     * host and port hold the values read at the last enabled start; host() and port() fall back to
     * the config while they are still null or non-positive.
     */
    private String host;
    private int port;
    /**
     * The message of the last startup IOException, or its simple class name when it has none;
     * reset to empty after a successful start.
     */
    private String lastError = "";

    public WebPanelManager(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Stops the old server before the field is replaced, so a repeated start does not leave it
        // unstopped.
        if (running) {
            stop();
        }
        // When disabled, server, host and port keep their old values, but the server was already
        // stopped above if it was running.
        if (!plugin.configs().webBoolean("web.enabled", "enabled", true)) {
            running = false;
            return;
        }

        host = plugin.configs().webString("web.host", "host", "127.0.0.1");
        port = plugin.configs().webInt("web.port", "port", 8765);
        // Only this exact wildcard string triggers the warning; other non-loopback hosts do not.
        if ("0.0.0.0".equals(host)) {
            plugin.getLogger().warning("VeilMineX web panel is bound to 0.0.0.0. Use a firewall, VPN, or reverse proxy and keep the token private.");
        }
        if (auth == null) {
            auth = new AuthTokenManager(plugin);
        }

        // Each start builds a fresh server; only the auth manager is shared between starts.
        server = new EmbeddedHttpServer(host, port, new ApiRouter(plugin, auth));
        try {
            server.start();
            running = true;
            lastError = "";
            // Logged after running is set, using the host and port just read, so the printed link
            // matches the address that was bound.
            plugin.getLogger().info("VeilMineX web panel started: " + urlWithToken());
            plugin.getLogger().info("VeilMineX Web Panel token: " + auth.token());
            // Both conditions must hold: the default token is in use and the warn flag, which has
            // no second key and defaults to true, is on.
            if (plugin.configs().usingDefaultWebToken()
                    && plugin.configs().webBoolean("web.security.warn-on-default-token", null, true)) {
                plugin.getLogger().warning("Default web token is 123456. Change it before exposing the panel publicly.");
            }
            plugin.getLogger().info("Keep this token private.");
        } catch (IOException ex) {
            running = false;
            // Some IOExceptions carry no message, so the class name is used instead.
            String reason = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
            lastError = reason;
            // The full stack trace is logged only in debug mode; otherwise a single line gives the
            // reason.
            if (plugin.configs().debug()) {
                plugin.getLogger().log(Level.WARNING, "Could not start VeilMineX web panel on " + host + ":" + port + ".", ex);
            } else {
                plugin.getLogger().warning("Could not start VeilMineX web panel on " + host + ":" + port + ": " + reason + ". The plugin will continue without the web panel.");
            }
        }
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
        // Sessions are cleared only once the plugin itself is no longer enabled, so reload and
        // restart leave existing sessions in place.
        if (auth != null && !plugin.isEnabled()) {
            auth.clearSessions();
        }
        running = false;
    }

    public void reload() {
        stop();
        start();
    }

    public void restart() {
        reload();
    }

    public boolean isRunning() {
        return running;
    }

    public String host() {
        return host == null ? plugin.configs().webString("web.host", "host", "127.0.0.1") : host;
    }

    public int port() {
        return port <= 0 ? plugin.configs().webInt("web.port", "port", 8765) : port;
    }

    public String statusLine() {
        // A failed start also reports disabled, because running stays false.
        return running ? "running at http://" + host() + ":" + port() : "disabled";
    }

    public String urlWithToken() {
        // Before the first enabled start there is no auth manager, so the configured token is
        // used; URL-encoding keeps the query string valid.
        String token = auth == null ? plugin.configs().webToken() : auth.token();
        return "http://" + host() + ":" + port() + "/?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
    }

    public void clearSessions() {
        if (auth != null) {
            auth.clearSessions();
        }
    }

    public String lastError() {
        return lastError;
    }

    /**
     * Checks run in a fixed order, and the later ones depend on the earlier ones: the session from
     * the good login feeds the authenticated status request. The HTTP checks run even when the
     * server is down, and then each fails with status 0.
     */
    public List<String> diagnose() {
        List<String> results = new ArrayList<>();
        boolean enabled = plugin.configs().webBoolean("web.enabled", "enabled", true);
        add(results, enabled, "web.enabled is true", "web.enabled is false", "Set enabled: true in web.yml.");
        add(results, running, "web server running", "web server is not running", "Run /veilmine web restart and check the console warning.");
        // Host and port are always reported as PASS, with no check made.
        results.add("PASS: host = " + host());
        results.add("PASS: port = " + port());

        // Uses the configured token rather than auth.token(), so a mismatch between the two shows
        // up as a failed real login.
        String token = plugin.configs().webToken();
        add(results, token != null && !token.isBlank(), "token exists", "token is blank", "Run /veilmine web token or delete token.value so it regenerates.");
        if (plugin.configs().usingDefaultWebToken()) {
            results.add("WARN: token currently equals default 123456 | FIX: Change it before exposing the panel publicly.");
        } else {
            results.add("PASS: token is custom");
        }
        // Null or empty tokens fail, since the pattern needs at least one character.
        add(results, token != null && token.matches("[A-Za-z0-9_-]+"), "token is URL-safe", "token contains non URL-safe characters", "Regenerate it with /veilmine web token.");

        add(results, resourceExists("web/index.html"), "web/index.html resource exists", "web/index.html missing", "Rebuild the plugin jar; web resources were not packaged.");
        add(results, resourceExists("web/assets/app.css"), "web/assets/app.css resource exists", "web/assets/app.css missing", "Rebuild the plugin jar; web resources were not packaged.");
        add(results, resourceExists("web/assets/app.js"), "web/assets/app.js resource exists", "web/assets/app.js missing", "Rebuild the plugin jar; web resources were not packaged.");

        // A request that could not connect returns status 0, so it fails here instead of throwing.
        HttpResult root = get("/", Map.of());
        add(results, root.status() == 200 && root.body().contains("loginForm"), "root page loads", "root page failed: " + root.status(), "Check static resource serving.");
        HttpResult appJs = get("/assets/app.js", Map.of());
        add(results, appJs.status() == 200 && appJs.contentType().toLowerCase(Locale.ROOT).contains("javascript"),
                "app.js served with JavaScript MIME type",
                "app.js MIME/status invalid: " + appJs.status() + " " + appJs.contentType(),
                "Check ApiRouter MIME/static serving.");
        HttpResult health = get("/health", Map.of());
        add(results, health.status() == 200 && health.body().contains("\"ok\":true"), "/health local request works", "/health failed: " + health.status(), "Restart the web panel and check host/port.");
        HttpResult ping = get("/api/ping", Map.of());
        add(results, ping.status() == 200 && ping.body().contains("pong"), "/api/ping local request works", "/api/ping failed: " + ping.status(), "Check ApiRouter no-auth endpoints.");

        // A token that should never match; the check expects both the 401 status and the
        // INVALID_TOKEN code in the body.
        HttpResult badLogin = post("/api/auth/login", "{\"token\":\"definitely-not-the-token\"}", Map.of("Content-Type", "application/json"));
        add(results, badLogin.status() == 401 && badLogin.body().contains("INVALID_TOKEN"),
                "/api/auth/login rejects bad token with 401 JSON",
                "bad token login did not return expected 401 JSON: " + badLogin.status(),
                "Check AuthTokenManager login validation.");
        HttpResult goodLogin = post("/api/auth/login", "{\"token\":\"" + jsonEscape(token) + "\"}", Map.of("Content-Type", "application/json"));
        add(results, goodLogin.status() == 200 && goodLogin.body().contains("sessionToken"), "/api/auth/login accepts real token", "real token login failed: " + goodLogin.status(), "Verify web.yml token.value matches the console URL.");
        // Empty when the login failed or the body had no match; the status request below then goes
        // out with no Authorization header.
        String session = extractSession(goodLogin.body());

        HttpResult unauthStatus = get("/api/status", Map.of());
        add(results, unauthStatus.status() == 401 && unauthStatus.body().contains("UNAUTHENTICATED"),
                "/api/status without auth returns 401 JSON",
                "/api/status without auth returned " + unauthStatus.status(),
                "Check ApiRouter authentication gate.");
        HttpResult status = get("/api/status", session.isBlank() ? Map.of() : Map.of("Authorization", "Bearer " + session));
        add(results, status.status() == 200 && status.body().contains("\"ok\":true"), "/api/status accepts returned session token", "/api/status failed with returned session: " + status.status(), "Check Authorization Bearer handling.");
        // Checked apart from the 200 test, so a 200 reply without the flag still shows up as its
        // own failure.
        add(results, status.body().contains("\"authenticated\":true"), "status response contains authenticated: true", "status response did not confirm authenticated true", "Update /api/status response contract.");

        add(results, resourceExists("web/index.html") && resourceExists("web/assets/app.css") && resourceExists("web/assets/app.js"),
                "dashboard required assets exist", "dashboard assets missing", "Rebuild the plugin jar.");
        // Returns empty text when the resource is missing, so all three ID checks below then fail.
        String index = resourceText("web/index.html");
        add(results, index.contains("id=\"loginForm\""), "login page includes loginForm ID", "loginForm ID missing", "Restore web/index.html from bundled resources.");
        add(results, index.contains("id=\"tokenInput\""), "login page includes tokenInput ID", "tokenInput ID missing", "Restore web/index.html from bundled resources.");
        add(results, index.contains("id=\"loginButton\""), "login page includes loginButton ID", "loginButton ID missing", "Restore web/index.html from bundled resources.");

        if (lastError != null && !lastError.isBlank()) {
            results.add("WARN: last web error = " + lastError + " | FIX: Resolve the web startup warning above.");
        } else {
            results.add("PASS: last web error is empty");
        }
        return results;
    }

    /**
     * A shorter check of the login round trip only: it stops early when the server is not marked
     * running and queries status only after a successful login.
     */
    public List<String> testLogin() {
        List<String> results = new ArrayList<>();
        if (!running) {
            results.add("FAIL: web server is not running | FIX: Run /veilmine web restart.");
            return results;
        }
        String token = plugin.configs().webToken();
        HttpResult login = post("/api/auth/login", "{\"token\":\"" + jsonEscape(token) + "\"}", Map.of("Content-Type", "application/json"));
        if (login.status() == 200 && login.body().contains("sessionToken")) {
            results.add("PASS: POST /api/auth/login returned a session token.");
            String session = extractSession(login.body());
            HttpResult status = get("/api/status", Map.of("Authorization", "Bearer " + session));
            if (status.status() == 200 && status.body().contains("\"ok\":true") && status.body().contains("\"authenticated\":true")) {
                results.add("PASS: GET /api/status accepted the returned session token and confirmed authenticated true.");
            } else {
                results.add("FAIL: GET /api/status failed with " + status.status() + " | FIX: Check Bearer session handling and authenticated status JSON.");
            }
        } else {
            results.add("FAIL: POST /api/auth/login failed with " + login.status() + " | FIX: Check web.yml token.value and /veilmine web diagnose.");
        }
        return results;
    }

    /**
     * Formats a check as "PASS: message" or "FAIL: message | FIX: fix"; the fix text is left out
     * on success.
     */
    private void add(List<String> results, boolean pass, String passMessage, String failMessage, String fix) {
        if (pass) {
            results.add("PASS: " + passMessage);
        } else {
            results.add("FAIL: " + failMessage + " | FIX: " + fix);
        }
    }

    /**
     * Opens the resource and closes it at once; an IOException on close also counts as missing.
     */
    private boolean resourceExists(String path) {
        try (InputStream input = plugin.getResource(path)) {
            return input != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    private String resourceText(String path) {
        try (InputStream input = plugin.getResource(path)) {
            return input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return "";
        }
    }

    private HttpResult get(String path, Map<String, String> headers) {
        return request("GET", path, "", headers);
    }

    private HttpResult post(String path, String body, Map<String, String> headers) {
        return request("POST", path, body, headers);
    }

    /**
     * Never throws: any failure, such as a refused connection, a timeout or a bad URL, becomes
     * status 0 with the exception class and message as the body. The 1500 ms connect and 2500 ms
     * read timeouts keep diagnose from hanging on an unresponsive server.
     */
    private HttpResult request(String method, String path, String body, Map<String, String> headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(baseUrl() + path).toURL().openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(2500);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // A blank body opens no output stream, which GET requests need. Content-Length counts
            // UTF-8 bytes, not chars; for example, "é" counts as 2.
            if (!body.isBlank()) {
                connection.setDoOutput(true);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on 4xx and 5xx replies, so the error
            // stream is read instead; it may be null, which gives an empty body.
            try (InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                String response = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                // A missing Content-Type becomes an empty string, so callers can lowercase it
                // without a null check.
                return new HttpResult(status, connection.getHeaderField("Content-Type") == null ? "" : connection.getHeaderField("Content-Type"), response);
            } finally {
                // Runs after the body is read, whether reading succeeded or threw.
                connection.disconnect();
            }
        } catch (Exception ex) {
            return new HttpResult(0, "", ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    private String baseUrl() {
        // A wildcard bind address cannot be connected to, so local checks go through loopback.
        String diagnosticHost = "0.0.0.0".equals(host()) ? "127.0.0.1" : host();
        return "http://" + diagnosticHost + ":" + port();
    }

    private String extractSession(String json) {
        Matcher matcher = SESSION_TOKEN_PATTERN.matcher(json);
        // Returns an empty string when the pattern does not match.
        return matcher.find() ? matcher.group(1) : "";
    }

    private String jsonEscape(String value) {
        // Escapes only backslashes and double quotes, and backslashes come first so the escapes
        // added for quotes are not doubled: a"b becomes a\"b, and a\b becomes a\\b. Null becomes
        // empty.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Status 0 marks a request that failed before any response was read.
     */
    private record HttpResult(int status, String contentType, String body) {
    }
}
