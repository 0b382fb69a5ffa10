/*
 * Fetches a game's patch catalogue through the API client and hands back its version list. A null
 * catalogue, a null list or a failed request all become an empty list, so callers never need to
 * handle an exceptional result from that method. Downloads are passed straight to the client.
 */
package info.galvofen.pgn.client.games.patcher;

import info.galvofen.pgn.client.network.PgnApiClient;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchService {

    private static final Logger log = LoggerFactory.getLogger(PatchService.class);

    private final PgnApiClient apiClient;

    public PatchService(PgnApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Fetches available patches for a game from the server.
     */
    public CompletableFuture<List<PatchInfo.PatchVersion>> getAvailablePatches(String gameSlug) {
        return apiClient.getPatches(gameSlug)
                .thenApply(patchInfo -> {
                    if (patchInfo != null && patchInfo.getVersions() != null) {
                        log.info("Patches for {}: {} versions available", gameSlug, patchInfo.getVersions().size());
                        // Returns the list object held by the catalogue itself, as the Lombok
                        // getter exposes it.
                        return patchInfo.getVersions();
                    }
                    return List.<PatchInfo.PatchVersion>of();
                })
                .exceptionally(ex -> {
                    log.warn("Failed to fetch patches for {}: {}", gameSlug, ex.getMessage());
                    return List.of();
                });
    }

    /**
     * Downloads a specific patch version.
     */
    public CompletableFuture<Path> downloadPatch(String gameSlug, String version) {
        // Unlike getAvailablePatches, errors from the client are not caught here and reach the
        // caller through the future.
        return apiClient.downloadPatch(gameSlug, version);
    }
}
