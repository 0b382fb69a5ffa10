package info.galvofen.pgn.client.games.launcher;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers supported games and persists obtained installation paths.
 * 
 * Data is saved in the file: ~/.pgn/games.json
 */
public class GameRegistry {

    private static final Logger log = LoggerFactory.getLogger(GameRegistry.class);
    /**
     * Resolved once when the class loads, from the user.home of the running JVM.
     */
    private static final Path GAMES_FILE = Path.of(System.getProperty("user.home"), ".pgn", "games.json");

    private final ObjectMapper mapper;
    private final GameDetector detector;

    public GameRegistry() {
        this.mapper = new ObjectMapper();
        // Needed so the Instant lastVerified field can be read and written as JSON.
        this.mapper.registerModule(new JavaTimeModule());
        this.detector = new GameDetector();
        // No copy of the file is kept: every read and change below starts from what the file
        // holds now, so registrations made through other instances are seen and kept.
    }

    /**
     * Returns the registered installation for the given game, if it exists
     * and its path still exists.
     */
    public Optional<GameInstallation> getInstallation(String gameId) {
        GameInstallation saved = load().get(gameId);
        // Only checks that the directory still exists, not the required files. Stale entries stay
        // in the map and on disk.
        if (saved != null && Files.exists(Path.of(saved.getPath()))) {
            return Optional.of(saved);
        }
        return Optional.empty();
    }

    /**
     * Returns the installation path. If not registered, tries
     * to auto-detect the game on the system.
     */
    public Optional<Path> getInstallPath(GameDefinition game) {
        // Always goes through detectAndRegister, which returns a saved installation before trying
        // detection.
        return detectAndRegister(game).map(i -> Path.of(i.getPath()));
    }

    /**
     * Attempts auto-detection. If found and verified,
     * registers it automatically.
     */
    public Optional<GameInstallation> detectAndRegister(GameDefinition game) {
        // Already registered?
        Optional<GameInstallation> existing = getInstallation(game.id());
        if (existing.isPresent()) return existing;

        Optional<Path> detected = detector.detect(game);
        if (detected.isPresent()) {
            GameInstallation install = new GameInstallation();
            install.setGameId(game.id());
            install.setPath(detected.get().toString());
            install.setSource("auto-detected");
            install.setLastVerified(Instant.now());
            install.setPatchInstalled(false);

            // Re-verified because the Steam manifest and registry paths return a directory without
            // checking required files.
            boolean verified = detector.verifyInstallation(game, detected.get());
            if (verified) {
                register(install);
                return Optional.of(install);
            }
        }
        // A failed detection is neither cached nor saved, so every call repeats the full
        // detection.
        return Optional.empty();
    }

    /**
     * Manually registers a game with the given path.
     */
    public void registerManual(GameDefinition game, Path installPath) {
        // No verification happens here. Any existing entry for the game is replaced, including
        // resetting the patch flag and version.
        GameInstallation install = new GameInstallation();
        install.setGameId(game.id());
        install.setPath(installPath.toString());
        install.setSource("manual");
        install.setLastVerified(Instant.now());
        install.setPatchInstalled(false);
        register(install);
    }

    /** Verifies if an existing installation is still valid. */
    public boolean verify(GameDefinition game, GameInstallation install) {
        Path path = Path.of(install.getPath());
        boolean valid = detector.verifyInstallation(game, path);
        // A failed check leaves the record and its old timestamp untouched.
        if (valid) {
            install.setLastVerified(Instant.now());
            // The new timestamp persists only while the file still registers this path.
            synchronized (GameRegistry.class) {
                Map<String, GameInstallation> installations = load();
                GameInstallation held = installations.get(install.getGameId());
                if (held != null && held.getPath().equals(install.getPath())) {
                    held.setLastVerified(install.getLastVerified());
                    save(installations);
                }
            }
        }
        return valid;
    }

    /** Clears registered installation for the given game. */
    public void clear(String gameId) {
        synchronized (GameRegistry.class) {
            Map<String, GameInstallation> installations = load();
            if (installations.remove(gameId) != null) {
                save(installations);
                log.info("Game installation cleared: {}", gameId);
            }
        }
    }

    /** Returns all registered installations. */
    public Map<String, GameInstallation> all() {
        // A fresh copy of the file: edits to it are not saved.
        return load();
    }

    /** Marks that the patch has been installed for the given game. */
    public void markPatchInstalled(String gameId, String version) {
        synchronized (GameRegistry.class) {
            Map<String, GameInstallation> installations = load();
            GameInstallation install = installations.get(gameId);
            // Unknown game ids are ignored silently.
            if (install != null) {
                install.setPatchInstalled(true);
                install.setPatchVersion(version);
                save(installations);
                log.info("Marked {} as patched: {}", gameId, version);
            }
        }
    }

    // =========================================================================
    // Persistence
    // =========================================================================

    private void register(GameInstallation install) {
        // Keyed by game id, so there is at most one installation per game.
        synchronized (GameRegistry.class) {
            Map<String, GameInstallation> installations = load();
            installations.put(install.getGameId(), install);
            save(installations);
        }
        log.info("Game registered: {} at {}", install.getGameId(), install.getPath());
    }

    private Map<String, GameInstallation> load() {
        // Read under the lock that every save in this process holds, so no save is seen half
        // written.
        synchronized (GameRegistry.class) {
            if (Files.exists(GAMES_FILE)) {
                try {
                    return mapper.readValue(GAMES_FILE.toFile(),
                            new TypeReference<Map<String, GameInstallation>>() {});
                } catch (IOException e) {
                    // An unreadable file yields an empty registry, and the next save overwrites it.
                    log.warn("Failed to load games registry: {}", e.getMessage());
                }
            }
            return new HashMap<>();
        }
    }

    private void save(Map<String, GameInstallation> installations) {
        try {
            // The .pgn directory may not exist on first run.
            Files.createDirectories(GAMES_FILE.getParent());
            mapper.writerWithDefaultPrettyPrinter().writeValue(GAMES_FILE.toFile(), installations);
        } catch (IOException e) {
            // Failures are only logged, and the change is lost: every call reads the file anew.
            log.warn("Failed to save games registry: {}", e.getMessage());
        }
    }
}
