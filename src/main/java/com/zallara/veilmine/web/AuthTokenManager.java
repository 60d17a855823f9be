/*
 * Guards the web panel. It checks login attempts and request headers against the configured admin
 * token, issues in-memory sessions with optional CSRF tokens, and checks CSRF headers on POST
 * requests. Failed logins are counted per remote address by a RateLimiter with a one-minute
 * window. Sessions sit in a concurrent map keyed by session token: authenticate finds them through
 * a Bearer header and drops an expired one when it meets it, and activeSessions purges all expired
 * ones. Config is read on every call, so changed settings take effect on the next request.
 */
package com.zallara.veilmine.web;

import com.zallara.veilmine.AuthTokenGenerator;
import com.zallara.veilmine.VeilMinePlugin;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class AuthTokenManager {
    private static final String INVALID_TOKEN_MESSAGE = "Invalid token. The token is set in plugins/VeilMineX/web.yml.";
    private final VeilMinePlugin plugin;
    /**
     * Session token to Session. Entries leave only on an expired lookup, in purgeExpiredSessions,
     * or in clearSessions.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final RateLimiter loginLimiter = new RateLimiter(60_000L);

    public AuthTokenManager(VeilMinePlugin plugin) {
        this.plugin = plugin;
    }

    public String token() {
        String token = plugin.configs().webToken();
        // A missing token reads as "", which matchesAdminToken never accepts, so every login then
        // fails with 401.
        return token == null ? "" : token.trim();
    }

    /**
     * Only invalid attempts use up the rate limit, but once it is used up every attempt, the valid
     * token too, gets 429 until the window restarts. A blank token returns 400 before anything is
     * counted.
     */
    public LoginResult login(String providedToken, String remoteAddress) {
        String provided = providedToken == null ? "" : providedToken.trim();
        if (plugin.configs().debug()) {
            plugin.getLogger().info("Web login attempt received");
            plugin.getLogger().info("Token length: " + provided.length());
        }
        if (provided.isBlank()) {
            return LoginResult.error(400, "MISSING_TOKEN", "Missing token.");
        }
        int maxAttempts = plugin.configs().webInt("web.security.login-attempts-per-minute", null, 20);
        if (loginLimiter.exhausted(remoteAddress == null ? "unknown" : remoteAddress, maxAttempts)) {
            return LoginResult.error(429, "RATE_LIMITED", "Too many login attempts. Wait a moment and try again.");
        }
        boolean valid = matchesAdminToken(provided);
        if (plugin.configs().debug()) {
            plugin.getLogger().info("Token valid: " + valid);
        }
        if (!valid) {
            // Only this call counts. With the default of 20, the 20th failure in a window still
            // gives 401 (count 20 <= 20), and the next attempt is stopped by the exhausted check
            // above. This branch is reached only when other failures from the same address were
            // counted between the two checks.
            if (!loginLimiter.allow(remoteAddress == null ? "unknown" : remoteAddress, maxAttempts)) {
                return LoginResult.error(429, "RATE_LIMITED", "Too many login attempts. Wait a moment and try again.");
            }
            plugin.getLogger().warning("VeilMineX web login failed from " + (remoteAddress == null ? "unknown" : remoteAddress) + ": invalid token.");
            return LoginResult.error(401, "INVALID_TOKEN", INVALID_TOKEN_MESSAGE);
        }
        // Minutes times 60000 ms, with a floor of five minutes: the default 360 gives six hours,
        // while 2, 0 or a negative value gives five minutes.
        long lifetimeMillis = Math.max(5 * 60_000L, plugin.configs().webLong("web.auth.session-timeout-minutes", null, 360L) * 60_000L);
        long expiresAt = System.currentTimeMillis() + lifetimeMillis;
        String sessionToken = AuthTokenGenerator.generate();
        // With CSRF off the session stores "", and the result reports null for it.
        String csrfToken = plugin.configs().webBoolean("web.security.enable-csrf", "security.enable-csrf", true)
                ? AuthTokenGenerator.generate()
                : "";
        sessions.put(sessionToken, new Session(sessionToken, csrfToken, expiresAt));
        if (plugin.configs().debug()) {
            plugin.getLogger().info("VeilMineX web login succeeded from " + (remoteAddress == null ? "unknown" : remoteAddress) + ".");
        }
        return new LoginResult(true, 200, sessionToken, csrfToken.isBlank() ? null : csrfToken, expiresAt, plugin.configs().usingDefaultWebToken(), "", "Login successful");
    }

    public AuthResult authenticate(HttpExchange exchange) {
        if (!plugin.configs().webBoolean("web.auth.require-token", "security.require-token", true)) {
            return AuthResult.publicAccess();
        }
        String bearer = bearer(exchange);
        // A Bearer value that names no session fails right here, and the header token is not tried
        // as a fallback.
        if (!bearer.isBlank() && plugin.configs().webBoolean("web.auth.allow-session-token", null, true)) {
            Session session = sessions.get(bearer);
            if (session == null) {
                return AuthResult.failed("UNAUTHENTICATED", "Please log in again.");
            }
            if (session.expired()) {
                sessions.remove(bearer);
                return AuthResult.failed("SESSION_EXPIRED", "Session expired. Please log in again.");
            }
            return AuthResult.session(session.sessionToken(), session.csrfToken());
        }
        // The raw-token path gets the CSRF token derived by csrfToken(), which stays the same for
        // every such request while the admin token is unchanged.
        String rawHeader = header(exchange, "X-VeilMineX-Token");
        if (plugin.configs().webBoolean("web.auth.allow-header-token", null, true) && matchesAdminToken(rawHeader)) {
            return AuthResult.rawToken(csrfToken());
        }
        return AuthResult.failed("UNAUTHENTICATED", "Please log in again.");
    }

    public boolean authorized(HttpExchange exchange) {
        return authenticate(exchange).authenticated();
    }

    /**
     * Non-POST requests, the login path and a disabled CSRF setting all pass. Any other request
     * needs an authenticated result and a header matching its CSRF token. X-VeilMine-CSRF is read
     * first, and X-CSRF-Token is used only when it is blank.
     */
    public boolean csrfValid(HttpExchange exchange, AuthResult authResult, String path) {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())
                || "/api/auth/login".equals(path)
                || !plugin.configs().webBoolean("web.security.enable-csrf", "security.enable-csrf", true)) {
            return true;
        }
        if (authResult == null || !authResult.authenticated()) {
            return false;
        }
        String provided = header(exchange, "X-VeilMine-CSRF");
        if (provided.isBlank()) {
            provided = header(exchange, "X-CSRF-Token");
        }
        String expected = authResult.csrfToken() == null ? "" : authResult.csrfToken();
        // A blank expected token always fails. That covers public access, and also a session
        // created while CSRF was off: its POSTs are refused after CSRF is turned on, until the
        // user logs in again.
        return !expected.isBlank() && constantTimeEquals(expected, provided == null ? "" : provided.trim());
    }

    public boolean csrfValid(HttpExchange exchange) {
        // Authenticates the request again and takes the path from the request URI.
        return csrfValid(exchange, authenticate(exchange), exchange.getRequestURI().getPath());
    }

    /**
     * SHA-256 over "csrf:" plus the admin token, hex-encoded and cut to its first 32 characters
     * (128 bits). The String hashCode fallback runs only if the platform lacks SHA-256.
     */
    public String csrfToken() {
        String token = token();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(("csrf:" + token).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash).substring(0, 32);
        } catch (NoSuchAlgorithmException ex) {
            return Integer.toHexString(token.hashCode());
        }
    }

    /**
     * Splits on "&" and then on the first "=", and URL-decodes keys and values. A key without "="
     * maps to "", and for a repeated key the last value wins: "a=1&a=2&b" gives {a=2, b=""}.
     */
    public Map<String, String> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isBlank()) {
            return Map.of();
        }
        return Arrays.stream(raw.split("&"))
                .map(part -> part.split("=", 2))
                .collect(Collectors.toMap(
                        pair -> decode(pair[0]),
                        pair -> pair.length > 1 ? decode(pair[1]) : "",
                        (left, right) -> right
                ));
    }

    public int activeSessions() {
        purgeExpiredSessions();
        return sessions.size();
    }

    public void clearSessions() {
        sessions.clear();
    }

    private boolean matchesAdminToken(String providedToken) {
        String expected = token();
        String provided = providedToken == null ? "" : providedToken.trim();
        // A blank value on either side is refused before comparing, so an empty configured token
        // never matches.
        if (expected.isBlank() || provided.isBlank()) {
            return false;
        }
        return constantTimeEquals(expected, provided);
    }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte; inputs of different lengths
     * compare false.
     */
    private boolean constantTimeEquals(String expected, String provided) {
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), provided.getBytes(StandardCharsets.UTF_8));
    }

    private String bearer(HttpExchange exchange) {
        String authorization = header(exchange, "Authorization");
        // The "Bearer " prefix is matched case-insensitively over its 7 characters; the header is
        // already trimmed.
        if (authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return authorization.substring(7).trim();
        }
        return "";
    }

    private String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value.trim();
    }

    private String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private void purgeExpiredSessions() {
        long now = System.currentTimeMillis();
        sessions.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);
    }

    /**
     * Error results carry an empty session token, a null CSRF token and expiresAt 0.
     */
    public record LoginResult(
            boolean success,
            int statusCode,
            String sessionToken,
            String csrfToken,
            long expiresAt,
            boolean usingDefaultToken,
            String error,
            String message
    ) {
        public static LoginResult error(int statusCode, String error, String message) {
            return new LoginResult(false, statusCode, "", null, 0L, false, error, message);
        }
    }

    /**
     * A successful result has an empty error; a failed one has an empty CSRF token.
     */
    public record AuthResult(
            boolean authenticated,
            boolean session,
            String sessionToken,
            String csrfToken,
            String error,
            String message
    ) {
        static AuthResult publicAccess() {
            return new AuthResult(true, false, "", "", "", "Authentication disabled.");
        }

        static AuthResult session(String sessionToken, String csrfToken) {
            return new AuthResult(true, true, sessionToken, csrfToken, "", "Authenticated.");
        }

        static AuthResult rawToken(String csrfToken) {
            return new AuthResult(true, false, "", csrfToken, "", "Authenticated with raw token.");
        }

        static AuthResult failed(String error, String message) {
            return new AuthResult(false, false, "", "", error, message);
        }
    }

    private record Session(String sessionToken, String csrfToken, long expiresAt) {
        /**
         * expiresAt is epoch milliseconds, and a session counts as expired at that exact
         * millisecond.
         */
        private boolean expired() {
            return expiresAt <= Instant.now().toEpochMilli();
        }
    }
}
