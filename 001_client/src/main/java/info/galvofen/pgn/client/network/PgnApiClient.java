/*
 * Calls the server's REST endpoints asynchronously through the JDK HttpClient, and each method
 * returns a CompletableFuture. The typed GETs all go through get, which builds the URL from the
 * configured server URL and adds a bearer token from the optional supplier. get also turns a
 * non-200 status or an unreadable body into a RuntimeException that fails the future.
 * downloadPatch streams straight to a file under the user's home directory. translate differs from
 * the other calls by completing with null instead of failing.
 */
package info.galvofen.pgn.client.network;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import info.galvofen.pgn.client.app.ClientConfig;
import info.galvofen.pgn.client.games.patcher.PatchInfo;
import info.galvofen.pgn.client.network.model.ClientVersionInfo;
import info.galvofen.pgn.client.network.model.GameInfo;
import info.galvofen.pgn.client.network.model.GameRoom;
import info.galvofen.pgn.client.network.model.ServerStatus;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST API client — HttpClient with CompletableFuture.
 */
public class PgnApiClient {

    private static final Logger log = LoggerFactory.getLogger(PgnApiClient.class);

    private final ClientConfig config;
    private final HttpClient httpClient;
    private final ObjectMapper mapper;
    /**
     * volatile so that a supplier set on one thread is seen by requests built on another. A null
     * supplier means requests carry no Authorization header.
     */
    private volatile Supplier<String> tokenSupplier;

    public PgnApiClient(ClientConfig config) {
        this.config = config;
        // The 10 s connect timeout applies to every request; each request also sets its own
        // response timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        this.mapper = new ObjectMapper();
        // JavaTimeModule lets Jackson map java.time types found in the response models.
        this.mapper.registerModule(new JavaTimeModule());
    }

    /** Set the authentication token supplier (called on each request). */
    public void setTokenSupplier(Supplier<String> supplier) {
        this.tokenSupplier = supplier;
    }

    /** Get the client config. */
    public ClientConfig getConfig() {
        return config;
    }

    /** GET /api/status */
    public CompletableFuture<ServerStatus> getStatus() {
        return get("/api/status", new TypeReference<>() {});
    }

    /** GET /api/rooms */
    public CompletableFuture<List<GameRoom>> getRooms() {
        // The empty anonymous TypeReference captures the full generic type inferred from the
        // return type, here List<GameRoom>, which Jackson needs because erasure would otherwise
        // lose the element type.
        return get("/api/rooms", new TypeReference<>() {});
    }

    /** GET /api/rooms/{id} */
    public CompletableFuture<GameRoom> getRoom(String roomId) {
        return get("/api/rooms/" + roomId, new TypeReference<>() {});
    }

    /** GET /api/profile */
    public CompletableFuture<Map<String, Object>> getProfile() {
        return get("/api/profile", new TypeReference<>() {});
    }

    /** GET /api/client/version */
    public CompletableFuture<ClientVersionInfo> getClientVersion() {
        return get("/api/client/version", new TypeReference<>() {});
    }

    /** Generic GET */
    public <T> CompletableFuture<T> get(String path, TypeReference<T> type) {
        // The path is appended to the server URL unchanged, so callers encode query values
        // themselves, as getGames does. URI.create throws IllegalArgumentException synchronously
        // for an invalid URI, before any future exists.
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(config.getServerUrl() + path))
                .timeout(Duration.ofSeconds(15))
                .GET();
        withToken(builder);

        return httpClient.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Any status other than exactly 200 fails, including 204. The message carries
                    // the code and path, for example 'HTTP 404 on /api/rooms/x'.
                    if (response.statusCode() != 200) {
                        throw new RuntimeException("HTTP " + response.statusCode() + " on " + path);
                    }
                    try {
                        return mapper.readValue(response.body(), type);
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to parse response from " + path, e);
                    }
                });
    }

    /** Get games, optionally filtered by category. */
    public CompletableFuture<List<GameInfo>> getGames(String category) {
        // A null category omits the query. Otherwise the category is form-encoded, so 'card games'
        // becomes ?category=card+games.
        String path = "/api/games" + (category != null
                ? "?category=" + URLEncoder.encode(category, StandardCharsets.UTF_8) : "");
        return get(path, new TypeReference<>() {});
    }

    /** Get patch info for a game. */
    public CompletableFuture<PatchInfo> getPatches(String gameSlug) {
        return get("/api/patches/" + gameSlug, new TypeReference<>() {});
    }

    /** Download a patch artifact. Returns local Path of the downloaded file. */
    public CompletableFuture<Path> downloadPatch(String gameSlug, String version) {
        String url = config.getServerUrl() + "/api/patches/" + gameSlug + "/" + version + "/download";
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMinutes(5))
                .GET()
                .build();

        // For slug 'chess' and version '1.2' the target is ~/.pgn/patches/chess/chess-1.2.zst.
        Path downloadDir = Path.of(System.getProperty("user.home"), ".pgn", "patches", gameSlug);
        try { Files.createDirectories(downloadDir); } catch (Exception e) { /* a failure surfaces when the file is written */ }
        Path target = downloadDir.resolve(gameSlug + "-" + version + ".zst");

        // The 5-minute request timeout covers the whole download, and any status other than 200
        // fails the future.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofFile(target))
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        throw new RuntimeException("Download failed: HTTP " + response.statusCode());
                    }
                    log.info("Patch downloaded: {}", target);
                    return target;
                });
    }

    /**
     * POST /api/translate {text, source, target} -> translatedText. Completes with null on any
     * failure (no server, non-200 status, unreadable answer).
     */
    public CompletableFuture<String> translate(String text, String source, String target) {
        // The outer try catches synchronous failures such as JSON serialization or a malformed
        // URI. Map.of throws on a null text, source or target, and that exception also lands here
        // and completes with null.
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(config.getServerUrl() + "/api/translate"))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(
                            Map.of("text", text, "source", source, "target", target))));
            withToken(builder);
            return httpClient.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> {
                        if (response.statusCode() != 200) {
                            throw new RuntimeException("HTTP " + response.statusCode() + " on /api/translate");
                        }
                        try {
                            // path returns a missing node rather than null, and asText(null) maps
                            // a missing or null field to null. An answer without translatedText
                            // therefore completes with null instead of failing.
                            return mapper.readTree(response.body()).path("translatedText").asText(null);
                        } catch (Exception e) {
                            throw new RuntimeException("Failed to parse translation", e);
                        }
                    })
                    .exceptionally(ex -> {
                        log.warn("Translation failed: {}", ex.getMessage());
                        return null;
                    });
        } catch (Exception e) {
            log.warn("Translation failed: {}", e.getMessage());
            return CompletableFuture.completedFuture(null);
        }
    }

    private void withToken(HttpRequest.Builder builder) {
        // The supplier is called once per request; a supplier that returns null also leaves the
        // header off.
        String token = tokenSupplier != null ? tokenSupplier.get() : null;
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
    }

    public void shutdown() {
        log.info("API client shutdown");
    }
}
