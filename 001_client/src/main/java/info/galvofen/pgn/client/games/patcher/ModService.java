/*
 * Lists, locates and downloads mods for a game through the API client. getAvailableMods fetches
 * the catalogue as ModInfo objects. isModInstalled and getModPath map a game and mod slug to a
 * folder under the user's home. downloadMod creates that folder's parent before handing the
 * transfer to the API client.
 */
package info.galvofen.pgn.client.games.patcher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import info.galvofen.pgn.client.network.PgnApiClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModService {

    private static final Logger log = LoggerFactory.getLogger(ModService.class);
    /**
     * Per-user root; getModPath builds <home>/.pgn/mods/<gameSlug>/<modSlug> under it.
     */
    private static final Path MODS_DIR = Path.of(System.getProperty("user.home"), ".pgn", "mods");

    private final PgnApiClient apiClient;

    public ModService(PgnApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * A failed request completes with an empty list instead of an exception, so callers cannot
     * tell an error from a game with no mods.
     */
    public CompletableFuture<List<ModInfo>> getAvailableMods(String gameSlug) {
        return apiClient.get("/api/games/" + gameSlug + "/mods",
                new TypeReference<List<ModInfo>>() {})
                .exceptionally(ex -> {
                    log.warn("Failed to fetch mods for {}: {}", gameSlug, ex.getMessage());
                    return List.of();
                });
    }

    /**
     * Only checks that the path exists, as a file or folder; its contents are not examined.
     */
    public boolean isModInstalled(String gameSlug, String modSlug) {
        return Files.exists(getModPath(gameSlug, modSlug));
    }

    public CompletableFuture<Path> downloadMod(String gameSlug, String modSlug) {
        // The mod path is used only to create its parent folder; the future yields whatever path
        // downloadPatch reports, and this method does not move it.
        var modDir = getModPath(gameSlug, modSlug);
        try {
            Files.createDirectories(modDir.getParent());
        } catch (Exception e) {
            // ignored; the download is attempted regardless
        }
        return apiClient.downloadPatch(gameSlug, modSlug)
                .thenApply(downloaded -> {
                    log.info("Mod downloaded: {}/{} → {}", gameSlug, modSlug, downloaded);
                    return downloaded;
                });
    }

    public Path getModPath(String gameSlug, String modSlug) {
        return MODS_DIR.resolve(gameSlug).resolve(modSlug);
    }

    /**
     * Fields are filled by Jackson; unknown JSON properties are skipped instead of failing the
     * whole list.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ModInfo {
        private String slug;
        private String name;
        private String version;
        private String description;
        private String category;
        private String modType;
        /**
         * The getter isRequired does not match this field's name, so the annotation is what lets
         * Jackson bind the JSON property requiredInRoom.
         */
        @com.fasterxml.jackson.annotation.JsonProperty
        private boolean requiredInRoom;
        private boolean active;

        public String getSlug() { return slug; }
        public String getName() { return name; }
        public String getVersion() { return version; }
        public String getDescription() { return description; }
        public String getCategory() { return category; }
        public boolean isRequired() { return requiredInRoom; }
        public boolean isActive() { return active; }
    }
}
