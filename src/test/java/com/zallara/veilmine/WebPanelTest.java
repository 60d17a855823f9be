/*
 * Starts a StandIn server and talks to its web panel over HTTP with Java's HttpClient. connect
 * must run first: it reads the port from the web.yml the plug-in wrote and sets base, which login
 * and send build every URI from. Login returns a session token, sent as a Bearer header, and a
 * CSRF token, sent in X-VeilMine-CSRF. The tests check which replies each combination gets, then
 * how token rotation, the login rate limit and a reload with the panel switched off change that.
 */
package com.zallara.veilmine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The panel's self-check, its login, session and CSRF rules, data routes and switch-off. */
class WebPanelTest {
    private final HttpClient http = HttpClient.newHttpClient();
    private String base;

    @TempDir
    Path folder;

    /** Also the review rule: a reviewed violation leaves the alerts list. */
    @Test
    void diagnoseLoginCsrfAndReview() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            String diagnose = server.run("veilmine web diagnose", "wait 30");
            connect();
            assertFalse(diagnose.contains("FAIL"), diagnose);
            long checks = diagnose.lines().filter(l -> l.startsWith("[to console] PASS: ")).count();
            assertTrue(checks > 20 && diagnose.contains("[to console] WARN: token currently equals default 123456"), diagnose);
            // Exactly two console lines are not PASS: the WARN about the default token and one
            // more.
            assertEquals(checks + 2, diagnose.lines().filter(l -> l.startsWith("[to console] ")).count(), diagnose);

            HttpResponse<String> bad = login("wrong");
            assertReply(401, "\"error\":\"INVALID_TOKEN\"", bad);
            assertFalse(bad.body().contains("123456"), "a failed login does not tell the default token: " + bad.body());
            HttpResponse<String> good = login("123456");
            assertReply(200, "\"csrfToken\":\"", good);
            String session = field(good.body(), "sessionToken");
            String csrf = field(good.body(), "csrfToken");
            assertReply(401, "\"error\":\"UNAUTHENTICATED\"", send("GET", "/api/status", null, null));

            // Replays StorageTest.PLAY so that a mining-reach violation exists for the player and
            // alerts routes.
            server.run(StorageTest.PLAY);
            assertReply(200, "\"check\":\"mining-reach\"", send("GET", "/api/player?name=steve", session, null));
            HttpResponse<String> alerts = send("GET", "/api/alerts", session, null);
            // Matches one brace-free JSON object, so this relies on each alert being a flat
            // object.
            Matcher alert = Pattern.compile("\\{[^}]*\"check\":\"mining-reach\"[^}]*}").matcher(alerts.body());
            assertTrue(alert.find(), alerts.body());
            // For an object like {"id":7,"check":"mining-reach"} this leaves 7.
            String id = alert.group().replaceAll(".*\"id\":(\\d+).*", "$1");
            // The \D after the id keeps id 7 from matching 71.
            Pattern listed = Pattern.compile("\"id\":" + id + "\\D");
            // Without the CSRF header the POST is refused with 403, and the alert stays listed.
            assertReply(403, "CSRF", send("POST", "/api/alerts/review?id=" + id, session, null));
            alerts = send("GET", "/api/alerts", session, null);
            assertTrue(listed.matcher(alerts.body()).find(), alerts.body());
            assertReply(200, "\"ok\":true", send("POST", "/api/alerts/review?id=" + id, session, csrf));
            alerts = send("GET", "/api/alerts", session, null);
            assertFalse(listed.matcher(alerts.body()).find(), alerts.body());
        }
    }

    /** A new token ends old logins; after 20 bad logins a minute even the right token gets 429; web.enabled false plus reload stops it. */
    @Test
    void tokenRotationRateLimitAndDisable() throws Exception {
        try (StandIn server = new StandIn(folder)) {
            connect();
            String session = field(login("123456").body(), "sessionToken");
            String out = server.run("veilmine web token random");
            Matcher url = Pattern.compile("URL: http://\\S+/\\?token=(\\S+)").matcher(out);
            assertTrue(url.find(), out);
            // The rotated token ends both the old token and the session made with it.
            assertReply(401, "\"error\":\"INVALID_TOKEN\"", login("123456"));
            assertReply(401, "UNAUTHENTICATED", send("GET", "/api/status", session, null));
            assertReply(200, "\"sessionToken\":\"", login(url.group(1)));

            // The bad login just above was number 1, so this loop brings the count to 20, and the
            // next one, the 21st, is rate limited.
            for (int attempt = 2; attempt <= 20; attempt++) assertReply(401, "INVALID_TOKEN", login("wrong" + attempt));
            assertReply(429, "RATE_LIMITED", login("wrong"));
            assertReply(429, "RATE_LIMITED", login(url.group(1)));

            Path web = folder.resolve("plugins/VeilMineX/web.yml");
            // replaceFirst changes only the first enabled: true in web.yml.
            Files.writeString(web, Files.readString(web).replaceFirst("enabled: true", "enabled: false"));
            out = server.run("veilmine reload", "veilmine web status");
            assertTrue(out.contains("[to console] [VeilMineX] Web panel: disabled"), out);
            // With the panel stopped, the connection itself fails, which HttpClient reports as an
            // IOException.
            assertThrows(IOException.class, () -> send("GET", "/health", null, null));
        }
    }

    /** The panel's address, from the web.yml the plug-in wrote. */
    private void connect() throws IOException {
        // Uses the first port: line in the file.
        Matcher port = Pattern.compile("port: (\\d+)").matcher(Files.readString(folder.resolve("plugins/VeilMineX/web.yml")));
        assertTrue(port.find());
        base = "http://127.0.0.1:" + port.group(1);
    }

    private HttpResponse<String> login(String token) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/api/auth/login"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"token\":\"" + token + "\"}")).build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> send(String method, String path, String session, String csrf) throws Exception {
        // Every request is sent with an empty body, whatever the method.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method, HttpRequest.BodyPublishers.noBody());
        // A null session or csrf leaves that header out, which is how the tests send
        // unauthenticated or CSRF-less requests.
        if (session != null) request.header("Authorization", "Bearer " + session);
        if (csrf != null) request.header("X-VeilMine-CSRF", csrf);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertReply(int status, String part, HttpResponse<String> reply) {
        // Both the status and the substring must match; the message shows the status and body of a
        // failing reply.
        assertTrue(reply.statusCode() == status && reply.body().contains(part), reply.statusCode() + " " + reply.body());
    }

    private static String field(String json, String name) {
        // Takes the first string value for name; values containing quotes are not captured.
        Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]+)\"").matcher(json);
        assertTrue(matcher.find(), json);
        return matcher.group(1);
    }
}
