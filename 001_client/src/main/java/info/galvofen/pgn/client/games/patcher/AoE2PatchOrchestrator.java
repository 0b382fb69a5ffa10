package info.galvofen.pgn.client.games.patcher;

import info.galvofen.pgn.client.app.Environment;
import info.galvofen.pgn.client.network.FingerprintService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares AoE2 for launch: copies proxy DLL, extracts PGN server package for selected codebase.
 */
public class AoE2PatchOrchestrator {

    private static final Logger log = LoggerFactory.getLogger(AoE2PatchOrchestrator.class);
    static final Path PATCHES_CACHE = Path.of(System.getProperty("user.home"), ".pgn", "patches", "aoe2");
    static final String DOWNLOADS_BASE = Environment.current().getDownloadsBaseUrl() + "/patches/aoe2/";

    private static final String[] REQUIRED_FILES = {
        "age2_x1/age2_x1.exe",
        "language_x1_p1.dll",
        "data/graphics.drs"
    };

    private Consumer<String> statusCallback = msg -> {};

    public void setStatusCallback(Consumer<String> callback) {
        this.statusCallback = callback;
    }

    private void status(String msg) {
        log.info(msg);
        statusCallback.accept(msg);
    }

    /**
     * Prepares the game folder for launch.
     *
     * @param gameDir   AoE2 install directory
     * @param patchName patch name (e.g., "the conquerors")
     * @return true if ready to launch
     */
    public boolean prepare(Path gameDir, String patchName) throws IOException {
        // 0. Verify installation
        status("Verifying AoE2 installation...");
        if (!verifyInstallation(gameDir)) {
            status("ERROR: AoE2 installation incomplete");
            return false;
        }
        status("Installation verified OK");

        // Admin check — if any step below will write to game dir, the dir must be writable.
        if (needsFileChanges(gameDir, patchName) && ElevationCheck.cannotWriteTo(gameDir)) {
            status("ERROR: PGN cannot write to " + gameDir + " — administrator rights required. " +
                "Restart PGN as administrator or install the game in a user folder (see Settings → Games).");
            return false;
        }

        // 1. Check if game needs 1.0c patch
        Base10cInstaller base10c = new Base10cInstaller();
        base10c.setStatusCallback(statusCallback);
        if (!base10c.isAlreadyPatched(gameDir)) {
            status("Game is below 1.0c — applying Microsoft patch");
            try {
                base10c.installInto(gameDir);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                status("ERROR: 1.0c patch interrupted");
                return false;
            } catch (IOException e) {
                // Not fatal: the UserPatch exe replaces the game exe later
                log.warn("1.0c patch failed ({}), continuing — UserPatch exe will override", e.getMessage());
                status("1.0c patch skipped (will be replaced by UserPatch)");
            }
        } else {
            status("Game is already at 1.0c");
        }

        // 1b. Voobly migration
        VooblyCompatibility vooblyCompat = new VooblyCompatibility();
        vooblyCompat.setStatusCallback(statusCallback);
        vooblyCompat.migrateIfNeeded(gameDir);

        // 2. Create PGN folder structure
        if (!ensurePgnFolders(gameDir, patchName)) return false;

        // 3. Ensure patch is installed (download if needed)
        if (!ensurePatchExtracted(gameDir, patchName)) return false;

        // 4. Copy patched exe FROM package (replacing the 1.0c exe if it exists)
        copyPatchedExe(gameDir, patchName);

        // 5. Copy proxy DLL (downloaded once, cached)
        copyProxyDll(gameDir);

        // 6. Copy PGN dplayx.dll (embedded DirectPlay) — CDN may not have it
        copyDplayxDll(gameDir);

        // 7. Generate pgn_config.txt
        generatePgnConfig(gameDir);

        // 8. Ensure Windows DirectPlay is enabled (one-time)
        ensureDirectPlayFeature();

        // 9. Ensure DirectX registry key
        ensureDirectXRegistryKey();

        status("AoE2 ready to launch");
        return true;
    }

    /**
     * Quick check — will preparing the game touch files in the game dir?
     * Returns false when 1.0c, the PGN exe, the proxy dlls and the config
     * are already in place.
     */
    private boolean needsFileChanges(Path gameDir, String patchName) {
        Base10cInstaller base10c = new Base10cInstaller();
        if (!base10c.isAlreadyPatched(gameDir)) return true;

        Path pgnExe = gameDir.resolve("PGN").resolve("AOC").resolve("age2_x1.exe");
        if (!Files.isRegularFile(pgnExe)) return true;
        Path activeExe = gameDir.resolve("age2_x1").resolve("age2_x1.exe");
        try {
            if (!Files.isRegularFile(activeExe) || Files.size(activeExe) != Files.size(pgnExe)) return true;
        } catch (IOException e) {
            return true;
        }

        if (!Files.exists(gameDir.resolve("age2_x1").resolve("wsock32.dll"))) return true;
        if (!Files.exists(gameDir.resolve("age2_x1").resolve("dplayx.dll"))) return true;
        if (!Files.exists(gameDir.resolve("age2_x1").resolve("pgn_config.txt"))) return true;

        return false;
    }

    private boolean verifyInstallation(Path gameDir) {
        for (String file : REQUIRED_FILES) {
            Path path = gameDir.resolve(file.replace("/", java.io.File.separator));
            if (!Files.exists(path)) {
                status("Missing: " + file);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the patched age2_x1.exe from the PGN folder into age2_x1/,
     * replacing whatever exe is currently there. The original exe is
     * backed up once.
     */
    private void copyPatchedExe(Path gameDir, String patchName) throws IOException {
        Path pgnBase = gameDir.resolve("PGN").resolve("AOC");
        Path patchedExe = pgnBase.resolve("age2_x1.exe");
        if (!Files.exists(patchedExe)) {
            status("WARNING: Patched exe not found in package — using existing exe");
            return;
        }
        Path targetExe = gameDir.resolve("age2_x1").resolve("age2_x1.exe");
        Path backupExe = gameDir.resolve("age2_x1").resolve("age2_x1.exe.original");
        // Back up the original exe before replacing (only once)
        if (Files.exists(targetExe) && !Files.exists(backupExe)) {
            Files.copy(targetExe, backupExe, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            status("Original exe backed up to age2_x1.exe.original");
        }
        Files.copy(patchedExe, targetExe, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        status("Patched exe copied (" + Files.size(targetExe) + " bytes, has UserPatch)");
    }

    private boolean ensurePgnFolders(Path gameDir, String patchName) throws IOException {
        Path pgnBase = gameDir.resolve("PGN").resolve("AOC");
        Files.createDirectories(pgnBase.resolve("Patches"));
        Files.createDirectories(pgnBase.resolve("Data Mods"));
        Files.createDirectories(pgnBase.resolve("Local Mods"));
        // Create the specific patch subfolder (e.g., "Patches/v1.5 RC/")
        String patchDirName = resolvePatchDirName(patchName);
        if (patchDirName != null) {
            Files.createDirectories(pgnBase.resolve("Patches").resolve(patchDirName));
        }
        return true;
    }

    private boolean ensurePatchExtracted(Path gameDir, String patchName) throws IOException {
        if (patchName == null || patchName.isBlank()) {
            // No patch specified — just use whatever is in the game dir (base game)
            status("No patch specified — using base game");
            return true;
        }

        // Check if the specific patch subfolder already exists with userpatch.dll
        String patchDirName = resolvePatchDirName(patchName);
        if (patchDirName == null) {
            status("Unknown patch: " + patchName);
            return false;
        }

        Path pgnBase = gameDir.resolve("PGN").resolve("AOC");
        Path patchDir = pgnBase.resolve("Patches").resolve(patchDirName);
        Path userpatchDll = patchDir.resolve("userpatch.dll");

        if (Files.exists(userpatchDll)) {
            status("Patch already installed: " + patchDirName);
            return true;
        }

        // Resolve the pgn package file for this patch
        String packageFile = resolvePatchPackage(patchName);
        if (packageFile == null) {
            status("Unknown patch package for: " + patchName);
            return false;
        }

        // Download to cache (with user consent)
        Path cachedPgn = PATCHES_CACHE.resolve(packageFile);
        if (!Files.exists(cachedPgn)) {
            if (!confirmAndDownload(packageFile, cachedPgn)) {
                return false;
            }
        }

        // Extract full package to game dir
        status("Extracting patch: " + packageFile);
        extractPgnToGame(cachedPgn, gameDir, patchName);
        status("Patch extracted to " + patchDir);

        // Mark patch as installed so PatchManager shows it in the list
        markPatchInstalled(patchName, packageFile);

        // Verify userpatch.dll landed
        return Files.exists(userpatchDll);
    }

    /**
     * Writes a marker file into PATCHES_CACHE/{displayName}/.installed
     * so PatchManager sees the patch as installed.
     */
    private void markPatchInstalled(String patchName, String packageFile) {
        String displayName = resolvePatchDisplayName(patchName);
        if (displayName == null) return;
        String sanitized = displayName.replaceAll("[^a-zA-Z0-9._\\-]", "_");
        Path markerDir = PATCHES_CACHE.resolve(sanitized);
        try {
            Files.createDirectories(markerDir);
            Path marker = markerDir.resolve(".installed");
            Files.writeString(marker,
                    displayName + "\n" + DOWNLOADS_BASE + packageFile + "\n" + System.currentTimeMillis());
            log.info("Patch marker written for PatchManager: {}", markerDir);
        } catch (IOException e) {
            log.warn("Could not write patch marker: {}", e.getMessage());
        }
    }

    /** Maps patch names to the display names PatchManager uses. */
    private String resolvePatchDisplayName(String patchName) {
        if (patchName == null) return null;
        return switch (patchName.toLowerCase()) {
            case "conquerors", "pgn 1.0", "1.0", "the conquerors", "v1.5 rc" -> "PGN 1.0 — Conquerors";
            case "wololokingdoms", "pgn 2.0", "2.0", "wk" -> "PGN 2.0 — WololoKingdoms";
            case "definitive edition", "pgn 3.0", "3.0", "de", "v1.6 rc" -> "PGN 3.0 — Definitive Edition";
            default -> null;
        };
    }

    /**
     * Shows a confirmation popup before downloading. The user cannot play without
     * the patch, so they must accept the download to proceed.
     */
    private boolean confirmAndDownload(String packageFile, Path target) {
        java.util.concurrent.atomic.AtomicBoolean accepted = new java.util.concurrent.atomic.AtomicBoolean(false);
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);

        javafx.application.Platform.runLater(() -> {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
                    javafx.scene.control.Alert.AlertType.CONFIRMATION);
            alert.setTitle("Patch Required");
            alert.setHeaderText("Download " + packageFile + "?");
            alert.setContentText("This patch needs to be downloaded to play.\n" +
                    "It will be cached for future use.\n\n" +
                    "You cannot play without this patch.");
            alert.getButtonTypes().setAll(
                    new javafx.scene.control.ButtonType("Download"),
                    javafx.scene.control.ButtonType.CANCEL
            );
            var result = alert.showAndWait();
            accepted.set(result.isPresent() && result.get() != javafx.scene.control.ButtonType.CANCEL);
            latch.countDown();
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            return false;
        }

        if (!accepted.get()) return false;

        // Download the file
        try {
            Files.createDirectories(target.getParent());
            String url = DOWNLOADS_BASE + packageFile;
            status("Downloading " + packageFile + "...");
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofMinutes(30))
                .header("X-PGN-Version", FingerprintService.getVersion())
                .header("X-PGN-Fingerprint", FingerprintService.getFingerprint())
                .GET()
                .build();
            HttpResponse<Path> response = HttpClient.newHttpClient()
                .send(request, HttpResponse.BodyHandlers.ofFile(target));
            if (response.statusCode() == 200) {
                status("Downloaded " + packageFile + " (" + Files.size(target) + " bytes)");
                return true;
            }
            status("Download failed: HTTP " + response.statusCode());
            Files.deleteIfExists(target);
            return false;
        } catch (Exception e) {
            log.error("Download failed: {}", e.getMessage());
            status("Download failed: " + e.getMessage());
            // Don't keep a partial download as the cached package
            try { Files.deleteIfExists(target); } catch (IOException ignored) {}
            return false;
        }
    }

    /**
     * Extracts a .pgn file (zstd-compressed tar) into the PGN folder structure:
     * the patched exe, the patch files and any game data mods.
     */
    private void extractPgnToGame(Path pgnFile, Path gameDir, String patchName) throws IOException {
        Path pgnBase = gameDir.resolve("PGN").resolve("AOC");
        String patchDirName = resolvePatchDirName(patchName);
        Path patchDir = pgnBase.resolve("Patches").resolve(patchDirName);
        Files.createDirectories(patchDir);

        // Extract package to a temp directory first
        Path tempDir = Files.createTempDirectory("pgn-extract-");
        try {
            try (java.io.FileInputStream fis = new java.io.FileInputStream(pgnFile.toFile());
                 com.github.luben.zstd.ZstdInputStream zis = new com.github.luben.zstd.ZstdInputStream(fis)) {
                extractTar(zis, tempDir);
            }

            Path dataDir = tempDir.resolve("data");
            if (!Files.isDirectory(dataDir)) {
                status("WARNING: No data/ directory in package");
                return;
            }

            // Copy the patched exe to the PGN folder
            Path exeFile = dataDir.resolve("age2_x1.exe");
            if (Files.exists(exeFile)) {
                Files.copy(exeFile, pgnBase.resolve("age2_x1.exe"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                status("Patched exe extracted");
            }

            // Copy the patch-specific files (skip age2_x1.exe — already copied above)
            Path patchSource = Files.isDirectory(dataDir.resolve("patch")) ? dataDir.resolve("patch") : dataDir;
            try (var stream = Files.list(patchSource)) {
                stream.forEach(src -> {
                    try {
                        String name = src.getFileName().toString();
                        if (name.equals("age2_x1.exe")) return; // already copied above
                        if (Files.isDirectory(src)) {
                            copyDirectory(src, patchDir.resolve(name));
                        } else {
                            Files.copy(src, patchDir.resolve(name), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        }
                    } catch (IOException e) {
                        log.warn("Failed to copy patch file: {}", e.getMessage());
                    }
                });
            }

            // Extract PGN's custom game data if present
            Path gamedataDir = dataDir.resolve("gamedata");
            if (Files.isDirectory(gamedataDir)) {
                Path dataModsDir = pgnBase.resolve("Data Mods");
                try (var stream = Files.list(gamedataDir)) {
                    stream.forEach(modDir -> {
                        try {
                            if (Files.isDirectory(modDir)) {
                                Path target = dataModsDir.resolve(modDir.getFileName().toString());
                                copyDirectory(modDir, target);
                                status("Data Mod extracted: " + modDir.getFileName());
                            }
                        } catch (IOException e) {
                            log.warn("Failed to copy game data: {}", e.getMessage());
                        }
                    });
                }
            }
        } finally {
            // Clean up temp dir, also when extracting or copying fails
            deleteDir(tempDir);
        }
    }

    static void copyDirectory(Path source, Path target) throws IOException {
        try (var walk = Files.walk(source)) {
            walk.forEach(src -> {
                try {
                    Path dst = target.resolve(source.relativize(src));
                    if (Files.isDirectory(src)) Files.createDirectories(dst);
                    else {
                        Files.createDirectories(dst.getParent());
                        Files.copy(src, dst, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
        }
    }

    private void deleteDir(Path dir) {
        try (var walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.delete(p); } catch (IOException ignored) {}
            });
        } catch (IOException ignored) {}
    }

    /**
     * Extracts a simple POSIX tar archive (no external dependencies).
     * Only handles regular files and directories — sufficient for our .pgn format.
     */
    private void extractTar(InputStream tarStream, Path outputDir) throws IOException {
        byte[] buffer = new byte[512];
        int fileCount = 0;

        while (true) {
            int read = tarStream.readNBytes(buffer, 0, 512);
            if (read < 512) break; // end of archive

            // Parse tar header
            String entryName = new String(buffer, 0, 100).trim();
            if (entryName.isEmpty()) {
                // End-of-archive: two consecutive zero blocks
                tarStream.readNBytes(buffer, 0, 512);
                break;
            }

            // Strip a leading "./" from the entry name
            if (entryName.startsWith("./")) entryName = entryName.substring(2);
            if (entryName.isEmpty()) continue; // skip "." root entry

            String sizeStr = new String(buffer, 124, 12).trim();
            long size = 0;
            if (!sizeStr.isEmpty()) {
                try {
                    size = Long.parseLong(sizeStr, 8);
                } catch (NumberFormatException ignored) {
                    // malformed size field — treat the entry as empty
                }
            }

            byte typeByte = buffer[156]; // '5' = directory, anything else is written as a file

            Path baseDir = outputDir.toAbsolutePath().normalize();
            Path filePath = baseDir.resolve(entryName).normalize();
            if (!filePath.startsWith(baseDir) || filePath.equals(baseDir)) {
                log.warn("Skipping tar entry outside extraction directory: {}", entryName);
                if (typeByte != '5' && !entryName.endsWith("/")) {
                    long padding = (512 - (size % 512)) % 512;
                    tarStream.skipNBytes(size + padding);
                }
                continue;
            }

            if (typeByte == '5' || entryName.endsWith("/")) {
                Files.createDirectories(filePath);
            } else {
                Files.createDirectories(filePath.getParent());
                try (FileOutputStream fos = new FileOutputStream(filePath.toFile())) {
                    byte[] buf = new byte[8192];
                    long remaining = size;
                    while (remaining > 0) {
                        int toRead = (int) Math.min(buf.length, remaining);
                        int r = tarStream.read(buf, 0, toRead);
                        if (r <= 0) break;
                        fos.write(buf, 0, r);
                        remaining -= r;
                    }
                }
                fileCount++;

                // Skip padding to next 512-byte boundary
                long padding = (512 - (size % 512)) % 512;
                if (padding > 0) tarStream.skipNBytes(padding);
            }
        }

        status("Extracted " + fileCount + " files");
    }

    private void copyProxyDll(Path gameDir) throws IOException {
        Path target = gameDir.resolve("age2_x1").resolve("wsock32.dll");
        Path cached = PATCHES_CACHE.resolve("wsock32.dll");

        if (Files.exists(cached)) {
            Files.copy(cached, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            status("Proxy wsock32.dll copied");
            return;
        }

        // Download the proxy DLL into the cache
        String url = DOWNLOADS_BASE + "wsock32.dll";
        try {
            status("Downloading wsock32.dll...");
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("X-PGN-Version", FingerprintService.getVersion())
                .header("X-PGN-Fingerprint", FingerprintService.getFingerprint())
                .GET()
                .build();
            Files.createDirectories(cached.getParent());
            HttpResponse<Path> response = HttpClient.newHttpClient()
                .send(request, HttpResponse.BodyHandlers.ofFile(cached));
            if (response.statusCode() == 200) {
                Files.copy(cached, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                status("Proxy wsock32.dll downloaded and copied");
            } else {
                log.warn("Failed to download wsock32.dll: HTTP {}", response.statusCode());
                status("WARNING: wsock32.dll not available (HTTP " + response.statusCode() + ")");
                // Don't keep the error body as a cached DLL
                Files.deleteIfExists(cached);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // Don't keep a partial download as the cached DLL
            Files.deleteIfExists(cached);
            throw e;
        }
    }

    /**
     * Deploys PGN's custom dplayx.dll into the game dir, a drop-in
     * replacement for Windows DirectPlay.
     *
     * <p>The CDN may not have dplayx.dll yet. A 404 is an expected state and
     * is NOT an error — the launcher continues to work via Windows DirectPlay.
     * A 200 downloads and copies it. Any other response code is logged as a
     * non-fatal warning.
     */
    private void copyDplayxDll(Path gameDir) {
        Path target = gameDir.resolve("age2_x1").resolve("dplayx.dll");
        Path cached = PATCHES_CACHE.resolve("dplayx.dll");
        try {
            if (Files.exists(cached)) {
                Files.copy(cached, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                status("PGN dplayx.dll (embedded DirectPlay) copied");
                return;
            }
            String url = DOWNLOADS_BASE + "dplayx.dll";
            status("Checking for PGN dplayx.dll on CDN...");
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("X-PGN-Version", FingerprintService.getVersion())
                .header("X-PGN-Fingerprint", FingerprintService.getFingerprint())
                .GET()
                .build();
            Files.createDirectories(cached.getParent());
            HttpResponse<Path> response = HttpClient.newHttpClient()
                .send(request, HttpResponse.BodyHandlers.ofFile(cached));
            if (response.statusCode() == 200) {
                Files.copy(cached, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                status("PGN dplayx.dll (embedded DirectPlay) downloaded and copied");
            } else if (response.statusCode() == 404) {
                // CDN doesn't have it yet — expected. Delete the cache stub
                // so it isn't used as a DLL later.
                log.info("PGN dplayx.dll not yet on CDN (HTTP 404) — falling back to Windows DirectPlay");
                status("PGN DirectPlay not yet available — using Windows DirectPlay");
                Files.deleteIfExists(cached);
            } else {
                log.warn("Unexpected status fetching dplayx.dll: HTTP {}", response.statusCode());
                Files.deleteIfExists(cached);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // Non-fatal: Windows DirectPlay is used instead. A partial download is not kept as the DLL.
            log.warn("Could not deploy PGN dplayx.dll (continuing with Windows DirectPlay): {}", e.getMessage());
            try { Files.deleteIfExists(cached); } catch (IOException ignored) {}
        }
    }

    /**
     * Ensures HKLM\SOFTWARE\Microsoft\DirectX has Version 4.09.00.0904,
     * adding the value if the query output doesn't contain it.
     */
    private void ensureDirectXRegistryKey() {
        try {
            Process proc = new ProcessBuilder("reg", "query",
                "HKLM\\SOFTWARE\\Microsoft\\DirectX", "/v", "Version")
                .redirectErrorStream(true)
                .start();
            String output = new String(proc.getInputStream().readAllBytes());
            proc.waitFor();
            if (output.contains("4.09.00.0904")) {
                log.info("DirectX Version registry key OK");
                return;
            }
            // Missing or wrong — add it
            status("Adding DirectX Version registry key...");
            Process add = new ProcessBuilder("reg", "add",
                "HKLM\\SOFTWARE\\Microsoft\\DirectX",
                "/v", "Version", "/t", "REG_SZ", "/d", "4.09.00.0904", "/f")
                .redirectErrorStream(true)
                .start();
            add.waitFor();
            log.info("DirectX Version registry key added");
        } catch (Exception e) {
            log.warn("Could not check/add DirectX registry key: {}", e.getMessage());
        }
    }

    private void ensureDirectPlayFeature() {
        DirectPlayDetector detector = new DirectPlayDetector();
        DirectPlayDetector.DirectPlayStatus dpStatus = detector.detect();
        if (dpStatus.functional()) {
            status("Windows DirectPlay: already enabled");
            return;
        }
        status("Enabling Windows DirectPlay feature (one-time)...");
        DirectPlayDetector.EnableResult result = detector.enableDirectPlay();
        if (result.success()) {
            status("Windows DirectPlay enabled");
        } else {
            log.warn("Could not enable DirectPlay: {}", result.message());
            status("DirectPlay not enabled — game may prompt on first launch");
        }
    }

    private void generatePgnConfig(Path gameDir) throws IOException {
        Path configFile = gameDir.resolve("age2_x1").resolve("pgn_config.txt");
        String username = System.getProperty("user.name");
        String content = """
            nickname=%s
            server_ip=game-server.example
            skip_intro=true
            window_mode=false
            lock_cursor=true
            dpi_aware=true
            background_audio=true
            anticheat=true
            pgn_server=wss://game-server.example/ws/rts
            """.formatted(username);
        Files.writeString(configFile, content);
        status("pgn_config.txt generated");
    }

    /**
     * Maps patch name to patch subfolder name.
     */
    private String resolvePatchDirName(String patchName) {
        if (patchName == null) return null;
        return switch (patchName.toLowerCase()) {
            case "conquerors", "pgn 1.0", "1.0", "the conquerors" -> "v1.5 RC";
            case "wololokingdoms", "pgn 2.0", "2.0", "wk" -> "WololoKingdoms";
            case "definitive edition", "pgn 3.0", "3.0", "de" -> "v1.6 RC";
            default -> patchName.startsWith("v1.5") || patchName.startsWith("v1.6") ? patchName : null;
        };
    }

    /**
     * Maps patch name to .pgn package filename.
     */
    private String resolvePatchPackage(String patchName) {
        if (patchName == null) return null;
        return switch (patchName.toLowerCase()) {
            case "conquerors", "pgn 1.0", "1.0", "the conquerors", "v1.5 rc" -> "pgn-1.0-conquerors.pgn";
            case "wololokingdoms", "pgn 2.0", "2.0", "wk" -> "pgn-2.0-wololokingdoms.pgn";
            case "definitive edition", "pgn 3.0", "3.0", "de", "v1.6 rc" -> "pgn-3.0-definitive-edition.pgn";
            default -> null;
        };
    }
}
