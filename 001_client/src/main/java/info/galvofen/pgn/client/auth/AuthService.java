/*
 * Logs a user in against an HTTP auth issuer using JSON requests, then keeps the access token
 * fresh in the background. login posts the credentials, builds a TokenInfo from the response and
 * the JWT payload, stores it in currentToken and books a refresh. Each scheduled refresh posts the
 * refresh token, replaces currentToken and books the next one. The chain stops when a refresh
 * fails, when no refresh token exists, or when logout or shutdown cancels it. The pending task and
 * the logout check are guarded by this object's monitor, while the getters read the volatile token
 * without locking. Expiry comes from the JWT exp claim, with one hour as the fallback.
 */
package info.galvofen.pgn.client.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import info.galvofen.pgn.client.app.ClientConfig;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthService {

    private static final Logger log = LoggerFactory.getLogger(AuthService.class);
    /**
     * The delay is expiry minus this margin, with a 30 second floor. A token valid for 3600s is
     * refreshed after 3300s, while one valid for 200s is refreshed after 30s.
     */
    private static final long REFRESH_MARGIN_SECONDS = 300; // refresh 5 min before expiry

    private final ClientConfig config;
    private final HttpClient httpClient;
    private final ObjectMapper mapper;
    private final ScheduledExecutorService scheduler;

    /**
     * Null means logged out; refresh and logout check and replace it under the monitor so a late
     * refresh answer cannot revive a session.
     */
    private volatile TokenInfo currentToken;
    /**
     * Only read or written inside synchronized methods; at most one pending refresh exists at a
     * time.
     */
    private ScheduledFuture<?> refreshTask;

    public AuthService(ClientConfig config) {
        this.config = config;
        // The 10s connect timeout applies to the whole client, while each request also carries its
        // own 15s overall timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        this.mapper = new ObjectMapper();
        // A single daemon thread only starts each refresh; the HTTP exchange itself runs
        // asynchronously, and the daemon flag keeps this thread from holding the JVM open.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pgn-token-refresh");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Login with email/username and password.
     * Calls POST /api/login on the auth issuer.
     * On success, starts auto-refresh of the access token.
     */
    public CompletableFuture<TokenInfo> login(String email, String password) {
        ObjectNode body = mapper.createObjectNode()
                .put("loginId", email)
                .put("password", password)
                .put("applicationId", config.getClientId());

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(config.getAuthIssuer() + "/api/login"))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        // Any exception thrown in parseLoginResponse completes the returned future exceptionally,
        // so an AuthException reaches callers wrapped in a CompletionException.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    TokenInfo tokenInfo = parseLoginResponse(response);
                    currentToken = tokenInfo;

                    // Start auto-refresh
                    scheduleRefresh(tokenInfo);

                    return tokenInfo;
                });
    }

    /**
     * Refresh the access token using the stored refresh token.
     * Calls POST /api/jwt/refresh on the auth issuer.
     */
    public CompletableFuture<TokenInfo> refreshToken() {
        // Fails fast without any network call, both before any login and after logout.
        if (currentToken == null || currentToken.refreshToken() == null) {
            return CompletableFuture.failedFuture(new RuntimeException("No refresh token available"));
        }

        ObjectNode body = mapper.createObjectNode()
                .put("refreshToken", currentToken.refreshToken());

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(config.getAuthIssuer() + "/api/jwt/refresh"))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Only 200 counts as success here, whereas login also accepts 202 and 212.
                    if (response.statusCode() != 200) {
                        throw new RuntimeException("Token refresh failed: HTTP " + response.statusCode());
                    }

                    try {
                        JsonNode json = mapper.readTree(response.body());
                        String newAccessToken = json.get("token").asText();
                        // If the issuer does not rotate refresh tokens, the previous one is reused
                        // for the next cycle.
                        String newRefreshToken = json.has("refreshToken")
                                ? json.get("refreshToken").asText()
                                : currentToken.refreshToken();

                        // Read expiry from JWT claims (exp field)
                        UserInfo userInfo = parseJwtClaims(newAccessToken);
                        // Unlike login, the user info after a refresh comes entirely from JWT
                        // claims (sub, email, preferred_username, pgn_username), not from a user
                        // object in the body.
                        long expiresInSeconds = getExpiresInFromJwt(newAccessToken);

                        TokenInfo tokenInfo = new TokenInfo(
                                newAccessToken, newRefreshToken, null,
                                Instant.now().plusSeconds(expiresInSeconds),
                                userInfo);

                        // Each successful refresh books the next one, so the chain continues as
                        // long as refreshes succeed. A logout while the request was in flight
                        // wins: the answer is dropped and nothing is booked.
                        synchronized (this) {
                            if (currentToken == null) {
                                throw new IllegalStateException("Logged out during token refresh");
                            }
                            currentToken = tokenInfo;

                            // Schedule next refresh
                            scheduleRefresh(tokenInfo);
                        }

                        log.info("Token refreshed, next expiry: {}", tokenInfo.expiresAt());
                        return tokenInfo;

                    } catch (IllegalStateException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to parse refresh response", e);
                    }
                });
    }

    /**
     * Returns the current token info, or null if not logged in.
     */
    public TokenInfo getCurrentToken() {
        return currentToken;
    }

    /**
     * Returns true if the user has a token.
     */
    public boolean isLoggedIn() {
        return currentToken != null;
    }

    /**
     * Returns true if the current token is expired or missing.
     */
    public boolean isTokenExpired() {
        // Compares against the exact expiry and ignores the refresh margin, so a token counts as
        // valid until its last second.
        return currentToken == null || Instant.now().isAfter(currentToken.expiresAt());
    }

    /**
     * Log out: clear tokens and stop auto-refresh.
     */
    public synchronized void logout() {
        // cancel(false) stops a pending refresh but lets one already running finish; that one's
        // answer is then dropped, as currentToken is null by the time it arrives.
        cancelRefreshTask();
        currentToken = null;
        log.info("User logged out");
    }

    /**
     * Returns the registration URL for opening in browser.
     * Pattern: {issuer}/oauth2/register?client_id={clientId}&redirect_uri={issuer}/oauth2/authorize?client_id={clientId}
     */
    public String getRegistrationUrl() {
        // Only the redirect_uri value is URL-encoded; the issuer and clientId are inserted as they
        // are.
        return config.getAuthIssuer() + "/oauth2/register?client_id="
                + config.getClientId() + "&redirect_uri="
                + URLEncoder.encode(config.getAuthIssuer() + "/oauth2/authorize?client_id=" + config.getClientId(),
                StandardCharsets.UTF_8);
    }

    /**
     * After shutdownNow the scheduler accepts no new tasks, so this ends auto-refresh for the
     * lifetime of this instance.
     */
    public void shutdown() {
        cancelRefreshTask();
        scheduler.shutdownNow();
        log.info("Auth service shutdown");
    }

    // --- Private methods ---

    private TokenInfo parseLoginResponse(HttpResponse<String> response) {
        try {
            // The status codes 404, 409, 410 and 423 map to specific messages. Only 200, 202 and
            // 212 go on to parsing, and any other status, such as 401, yields "Login failed (HTTP
            // 401)".
            if (response.statusCode() == 404) {
                throw new AuthException("Invalid email or password");
            }
            if (response.statusCode() == 409) {
                throw new AuthException("Account is locked or requires action");
            }
            if (response.statusCode() == 410) {
                throw new AuthException("User not registered for this application");
            }
            if (response.statusCode() == 423) {
                throw new AuthException("Account is locked. Try again later");
            }
            if (response.statusCode() != 200 && response.statusCode() != 202
                    && response.statusCode() != 212) {
                throw new AuthException("Login failed (HTTP " + response.statusCode() + ")");
            }

            // A body without "token" or "user" fails here with a NullPointerException, which is
            // reported as "Failed to parse login response".
            JsonNode json = mapper.readTree(response.body());
            String accessToken = json.get("token").asText();
            String refreshToken = json.has("refreshToken") ? json.get("refreshToken").asText() : null;

            // Login response body contains the user object
            JsonNode userNode = json.get("user");

            // Read claims directly from the JWT payload
            UserInfo jwtClaims = parseJwtClaims(accessToken);

            // Identity fields come from the response's user object, but pgnUsername is only
            // available as a JWT claim.
            UserInfo userInfo = new UserInfo(
                    userNode.has("id") ? userNode.get("id").asText() : null,
                    userNode.has("email") ? userNode.get("email").asText() : null,
                    userNode.has("username") ? userNode.get("username").asText() : null,
                    jwtClaims.pgnUsername());

            long expiresInSeconds = getExpiresInFromJwt(accessToken);

            TokenInfo tokenInfo = new TokenInfo(
                    accessToken, refreshToken, null,
                    Instant.now().plusSeconds(expiresInSeconds),
                    userInfo);

            log.info("Login successful for: {} (token expires in {}s, refresh token: {})",
                    userInfo.displayName(), expiresInSeconds, refreshToken != null ? "present" : "absent");
            return tokenInfo;

        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse login response", e);
        }
    }

    /**
     * Synchronized so that cancelling the old task and booking the new one cannot interleave with
     * logout.
     */
    private synchronized void scheduleRefresh(TokenInfo tokenInfo) {
        // Cancels first even when no new task will be booked, so a token without a refresh token
        // leaves nothing pending.
        cancelRefreshTask();

        if (tokenInfo.refreshToken() == null) {
            log.warn("No refresh token, auto-refresh disabled");
            return;
        }

        // Truncated to whole seconds; this is negative if the token has already expired, which the
        // floor below turns into 30.
        long secondsUntilExpiry = Duration.between(Instant.now(), tokenInfo.expiresAt()).toSeconds();
        long refreshIn = Math.max(secondsUntilExpiry - REFRESH_MARGIN_SECONDS, 30);

        // The task only launches refreshToken. The next refresh is booked inside refreshToken on
        // success, so a failure ends the chain.
        refreshTask = scheduler.schedule(() -> {
            log.info("Auto-refreshing token...");
            refreshToken()
                .exceptionally(ex -> {
                    // The failure is swallowed after logging; the session keeps the old token
                    // until it expires, and nothing retries.
                    log.error("Auto-refresh failed: {}", ex.getMessage());
                    return null;
                });
        }, refreshIn, TimeUnit.SECONDS);

        // Always logs the fixed 5-minute margin (300/60), even when the 30s floor was applied
        // instead.
        log.info("Token refresh scheduled in {}s ({}min before expiry)", refreshIn, REFRESH_MARGIN_SECONDS / 60);
    }

    private synchronized void cancelRefreshTask() {
        // Tasks that are done or already cancelled are skipped; cancel(false) never interrupts a
        // refresh that is already running.
        if (refreshTask != null && !refreshTask.isDone()) {
            refreshTask.cancel(false);
        }
    }

    /**
     * Returns the seconds remaining until the exp claim. For example, an exp 1800s from now yields
     * 1800, which schedules a refresh in 1500s. The result is negative for an already-expired
     * token.
     */
    private long getExpiresInFromJwt(String jwt) {
        try {
            JsonNode claims = parseJwtPayload(jwt);
            if (!claims.has("exp")) {
                return 3600;
            }
            long exp = claims.get("exp").asLong();
            return exp - Instant.now().getEpochSecond();
        } catch (Exception e) {
            // Both a missing exp and an unreadable payload fall back to 3600s, so login still
            // succeeds with an assumed one-hour lifetime.
            log.warn("Failed to read exp from JWT");
            return 3600;
        }
    }

    private UserInfo parseJwtClaims(String jwt) {
        try {
            JsonNode claims = parseJwtPayload(jwt);
            return new UserInfo(
                    claims.has("sub") ? claims.get("sub").asText() : null,
                    claims.has("email") ? claims.get("email").asText() : null,
                    claims.has("preferred_username") ? claims.get("preferred_username").asText() : null,
                    claims.has("pgn_username") ? claims.get("pgn_username").asText() : null);
        } catch (Exception e) {
            // Returns an all-null UserInfo instead of failing, so a login with an unreadable
            // payload proceeds with a null pgnUsername.
            log.warn("Failed to parse JWT claims: {}", e.getMessage());
            return new UserInfo(null, null, null, null);
        }
    }

    private JsonNode parseJwtPayload(String jwt) throws Exception {
        // A JWT has the form header.payload.signature; only the payload segment is decoded, and
        // the signature is not checked.
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            throw new RuntimeException("Invalid JWT");
        }
        // Uses the URL-safe alphabet, which accepts the unpadded segments JWTs use.
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        return mapper.readTree(payload);
    }
}
