/*
 * Installs a mod package by Zstandard-decompressing it and unpacking the tar stream into a
 * timestamped temporary folder under the per-user mods directory. It then reads manifest.json from
 * that folder and copies the package's data folder into the game directory. Finally it moves the
 * whole unpacked tree to a per-game, per-mod folder and records the manifest in a JSON registry.
 * The registry is a list of manifests matched by game plus name. Install replaces a matching entry
 * and uninstall removes it; both read the current list first and write the whole list back.
 */
package info.galvofen.pgn.client.games.patcher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.luben.zstd.ZstdInputStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs mods distributed as .pgn files (tar.zst packages).
 *
 * .pgn files contain:
 *   manifest.json — mod metadata (name, version, compatible patches, dependencies)
 *   data/         — files to install
 */
public class PgnModInstaller {
    private static final Logger log = LoggerFactory.getLogger(PgnModInstaller.class);
    /**
     * Stored mods live at MODS_DIR/<game>/<name lowercased, spaces replaced by hyphens>, and
     * temporary extraction folders are created directly inside it.
     */
    private static final Path MODS_DIR = Path.of(System.getProperty("user.home"), ".pgn", "mods");
    /**
     * Holds a JSON array of ModManifest objects, rewritten in full on each install or uninstall.
     */
    private static final Path INSTALLED_DB = Path.of(System.getProperty("user.home"), ".pgn", "installed-mods.json");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Install a .pgn mod package to the game directory.
     */
    public CompletableFuture<ModManifest> install(Path pgnFile, Path gameDir) {
        // Work runs on the default executor of supplyAsync. Any exception is logged and rethrown
        // wrapped, so the returned future completes exceptionally instead of this method throwing.
        return CompletableFuture.supplyAsync(() -> {
            try {
                log.info("Installing mod from: {}", pgnFile);

                // 1. Extract .pgn (tar.zst) to temp directory
                Path extractDir = MODS_DIR.resolve("temp-" + System.currentTimeMillis());
                Files.createDirectories(extractDir);
                extractTarZst(pgnFile, extractDir);

                // 2. Read manifest
                Path manifestFile = extractDir.resolve("manifest.json");
                // The manifest must sit at the archive root, so a package whose entries are nested
                // under one top-level folder fails here.
                if (!Files.exists(manifestFile)) {
                    throw new RuntimeException("manifest.json not found in .pgn file");
                }
                // Unknown JSON keys are ignored, and absent keys leave fields null. Later steps
                // call methods on game and name, so a manifest lacking either makes the install
                // fail.
                ModManifest manifest = MAPPER.readValue(manifestFile.toFile(), ModManifest.class);
                log.info("Mod: {} v{} by {} for {}", manifest.name, manifest.version, manifest.author, manifest.game);

                // 3. Copy data/ to game directory
                Path dataDir = extractDir.resolve("data");
                // A package without a data folder skips the copy but is still stored and
                // registered.
                if (Files.isDirectory(dataDir)) {
                    // Resolve target directory from manifest or default
                    Path targetDir = resolveInstallPath(manifest, gameDir);
                    Files.createDirectories(targetDir);
                    // Files already at the target are overwritten, and target files the package
                    // lacks are left in place.
                    copyDirectory(dataDir, targetDir);
                    log.info("Mod files installed to: {}", targetDir);
                }

                // 4. Register installed mod
                Path modDir = requireWithin(MODS_DIR,
                        MODS_DIR.resolve(manifest.game).resolve(manifest.name.toLowerCase().replace(" ", "-")));
                // modDir is MODS_DIR/<game>/<name lowercased with spaces as hyphens>, e.g. game
                // aoe2 and name "My Mod" give aoe2/my-mod. requireWithin has already rejected any
                // game or name, such as "../x", that would leave MODS_DIR.
                if (Files.exists(extractDir)) {
                    Files.createDirectories(modDir.getParent());
                    // A reinstall replaces the stored directory; a move cannot replace a non-empty one.
                    if (Files.isDirectory(modDir)) deleteDirectory(modDir);
                    // Moving keeps the extracted manifest and data together as the stored copy of
                    // the mod.
                    Files.move(extractDir, modDir, StandardCopyOption.REPLACE_EXISTING);
                }
                // Registration comes last, so a failure in any earlier step leaves the registry
                // unchanged.
                registerInstalled(manifest);

                log.info("Mod installed successfully: {} v{}", manifest.name, manifest.version);
                return manifest;

            } catch (Exception e) {
                log.error("Failed to install mod: {}", e.getMessage());
                throw new RuntimeException("Mod install failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * List all installed mods.
     */
    public List<ModManifest> getInstalledMods() {
        // Any read or parse failure yields an empty list here, so callers see a corrupt registry
        // the same as no mods.
        try {
            return readRegistry();
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * The registry as stored, empty when there is none yet. An unreadable one throws, so install
     * and uninstall never write it back without every other mod.
     */
    private List<ModManifest> readRegistry() throws IOException {
        // Returns a mutable list so callers can removeIf and add before writing it back.
        if (!Files.exists(INSTALLED_DB)) return new ArrayList<>();
        return MAPPER.readValue(INSTALLED_DB.toFile(),
                MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, ModManifest.class));
    }

    /**
     * Check if a mod is already installed.
     */
    public boolean isInstalled(String game, String modName) {
        // Matches the exact game and name stored in the manifest, not the lowercased folder name.
        return getInstalledMods().stream()
                .anyMatch(m -> game.equals(m.game) && modName.equals(m.name));
    }

    /**
     * Uninstall a mod (remove its directory).
     */
    public void uninstall(String game, String modName, Path gameDir) {
        // Uses the same folder naming as install, so this deletes the stored copy that install
        // moved under MODS_DIR.
        Path modDir = MODS_DIR.resolve(game).resolve(modName.toLowerCase().replace(" ", "-"));
        try {
            if (Files.isDirectory(modDir)) {
                deleteDirectory(modDir);
            }
            // Remove from registry
            List<ModManifest> installed = readRegistry();
            installed.removeIf(m -> game.equals(m.game) && modName.equals(m.name));
            MAPPER.writeValue(INSTALLED_DB.toFile(), installed);
            log.info("Mod uninstalled: {} for {}", modName, game);
        } catch (Exception e) {
            // Failures are only logged, so the caller gets no signal.
            log.error("Failed to uninstall mod {}: {}", modName, e.getMessage());
        }
    }

    // ── Internal helpers ─────────────────────────────────────────────────

    private void extractTarZst(Path zstFile, Path outputDir) throws IOException {
        // Both streams close when extraction ends or fails.
        try (FileInputStream fis = new FileInputStream(zstFile.toFile());
             ZstdInputStream zis = new ZstdInputStream(fis)) {
            // Simple tar extraction (POSIX ustar format)
            extractTar(zis, outputDir);
        }
    }

    /**
     * Reads 512-byte ustar headers in turn. Each file's data follows its header and is padded up
     * to the next multiple of 512.
     */
    private void extractTar(InputStream tarStream, Path outputDir) throws IOException {
        byte[] header = new byte[512];
        // readNBytes returns fewer than 512 only at end of stream, so a truncated header ends
        // extraction without error.
        while (tarStream.readNBytes(header, 0, 512) == 512) {
            // Check for end-of-archive (empty entry name)
            String name = new String(header, 0, 100).trim();
            if (name.isEmpty()) break;

            // Parse size from octal field
            String sizeStr = new String(header, 124, 12).trim();
            long size = 0;
            if (!sizeStr.isEmpty()) {
                try { size = Long.parseLong(sizeStr, 8); } catch (NumberFormatException ignored) {}
            }

            // Determine type
            byte type = header[156];
            // normalize collapses ".." segments, so the containment check below sees the real
            // destination.
            Path filePath = outputDir.resolve(name).normalize();

            // Skip entries that would land outside the output directory
            if (!filePath.startsWith(outputDir.normalize())) {
                // Skips the data plus its padding, e.g. size 1000 skips 1000 + 24 = 1024 bytes.
                tarStream.skipNBytes(size + (512 - (size % 512)) % 512);
                continue;
            }

            if (type == '5' || name.endsWith("/")) {
                // Directory
                Files.createDirectories(filePath);
            } else {
                // Regular file
                Files.createDirectories(filePath.getParent());
                try (FileOutputStream fos = new FileOutputStream(filePath.toFile())) {
                    byte[] buf = new byte[8192];
                    long remaining = size;
                    while (remaining > 0) {
                        // The cast cannot overflow because the bound is at most buf.length. A read
                        // of zero or less ends the loop early, leaving a shorter file.
                        int read = tarStream.read(buf, 0, (int) Math.min(buf.length, remaining));
                        if (read <= 0) break;
                        fos.write(buf, 0, read);
                        remaining -= read;
                    }
                }
                // Skip padding to next 512-byte boundary
                long padding = (512 - (size % 512)) % 512;
                tarStream.skipNBytes(padding);
            }
        }
    }

    /**
     * A non-blank installPath wins; otherwise the game id picks a layout, and unknown games use
     * mods/<name>. Both routes pass requireWithin, so the manifest cannot direct files outside
     * gameDir.
     */
    private Path resolveInstallPath(ModManifest manifest, Path gameDir) {
        if (manifest.installPath != null && !manifest.installPath.isBlank()) {
            return requireWithin(gameDir, gameDir.resolve(manifest.installPath));
        }
        // Switching on a null game throws NullPointerException.
        Path target = switch (manifest.game) {
            case "rt3" -> gameDir.resolve("Data");
            case "aoe2" -> gameDir.resolve("Voobly Mods").resolve("AOC").resolve("Data Mods").resolve(manifest.name);
            case "hoi4" -> gameDir.resolve("PGN").resolve("mods").resolve(manifest.name);
            default -> gameDir.resolve("mods").resolve(manifest.name);
        };
        return requireWithin(gameDir, target);
    }

    private static Path requireWithin(Path base, Path target) {
        // Both sides are made absolute and normalized before comparing, e.g. base /g with target
        // /g/../etc becomes /etc and is rejected. The returned path is normalized but stays
        // relative if it was given relative.
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedBase)) {
            throw new IllegalArgumentException("Path is outside of " + base + ": " + target);
        }
        return target.normalize();
    }

    /**
     * Drops any entry with the same game and name before appending, so a reinstall updates the
     * entry instead of duplicating it.
     */
    private void registerInstalled(ModManifest manifest) throws IOException {
        List<ModManifest> installed = readRegistry();
        installed.removeIf(m -> manifest.game.equals(m.game) && manifest.name.equals(m.name));
        installed.add(manifest);
        // The parent folder may not exist before the first install.
        Files.createDirectories(INSTALLED_DB.getParent());
        MAPPER.writeValue(INSTALLED_DB.toFile(), installed);
    }

    private void copyDirectory(Path source, Path target) throws IOException {
        // Files.walk visits a directory before its contents, so each target folder exists before
        // files are copied into it.
        try (var walk = Files.walk(source)) {
            walk.forEach(s -> {
                try {
                    Path t = target.resolve(source.relativize(s));
                    if (Files.isDirectory(s)) {
                        Files.createDirectories(t);
                    } else {
                        Files.copy(s, t, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    // forEach cannot throw checked exceptions; the wrapper carries the failure out
                    // of copyDirectory and fails the install.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    private void deleteDirectory(Path dir) throws IOException {
        try (var walk = Files.walk(dir)) {
            // Reverse path order puts children before their parent, so each folder is empty when
            // deleted. Individual delete failures are ignored, so parts of the tree can remain.
            walk.sorted(Comparator.reverseOrder())
                .forEach(p -> {
                    try { Files.delete(p); } catch (IOException ignored) {}
                });
        }
    }

    // ── Mod manifest ─────────────────────────────────────────────────────

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ModManifest {
        private String name;
        private String version;
        private String author;
        private String game;
        private String category;
        private String type;
        private String description;
        private String installPath;    // relative to game dir (optional)
        private String checksum;
        /**
         * A primitive, so a missing value reads as 0.0.
         */
        private double sizeMB;
        private List<String> compatiblePatches;
        private List<String> dependencies;
        private List<String> tags;
    }
}
