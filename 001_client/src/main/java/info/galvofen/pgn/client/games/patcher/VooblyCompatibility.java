package info.galvofen.pgn.client.games.patcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries mods of a Voobly install (Voobly Mods/AOC) over into PGN's folders (PGN/AOC).
 */
public class VooblyCompatibility {

    private static final Logger log = LoggerFactory.getLogger(VooblyCompatibility.class);
    private static final List<String> MOD_FOLDERS = List.of("Data Mods", "Local Mods");

    private Consumer<String> statusCallback = msg -> {};

    public void setStatusCallback(Consumer<String> callback) {
        this.statusCallback = callback;
    }

    private void status(String msg) {
        log.info(msg);
        statusCallback.accept(msg);
    }

    /**
     * Copies the Voobly mods that PGN/AOC lacks into its Data Mods / Local Mods.
     * Does nothing when the game folder has no Voobly mods tree.
     */
    public void migrateIfNeeded(Path gameDir) {
        Path vooblyBase = gameDir.resolve("Voobly Mods").resolve("AOC");
        Path pgnBase = gameDir.resolve("PGN").resolve("AOC");
        for (String folder : MOD_FOLDERS) {
            Path source = vooblyBase.resolve(folder);
            if (!Files.isDirectory(source)) continue;
            try (var mods = Files.list(source)) {
                for (Path mod : mods.toList()) {
                    Path target = pgnBase.resolve(folder).resolve(mod.getFileName().toString());
                    if (Files.exists(target)) continue;
                    AoE2PatchOrchestrator.copyDirectory(mod, target);
                    status("Voobly mod migrated: " + folder + "/" + mod.getFileName());
                }
            } catch (IOException | java.io.UncheckedIOException e) {
                log.warn("Voobly migration of {} failed: {}", source, e.getMessage());
            }
        }
    }
}
