package info.galvofen.pgn.client.updater;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a ZIP update, extracts it to staging, and launches
 * {@code pgn-updater.jar} to swap files and relaunch the app.
 */
public class UpdateInstaller {

    private static final Logger log = LoggerFactory.getLogger(UpdateInstaller.class);
    private static final Path UPDATES_DIR = Path.of(System.getProperty("user.home"), ".pgn", "updates");

    private final UpdateDownloader downloader = new UpdateDownloader();

    /**
     * Downloads the ZIP, verifies checksum, and extracts to staging dir.
     *
     * @return staging directory containing the new app image
     */
    public CompletableFuture<Path> downloadAndExtract(String zipUrl, String expectedChecksum,
                                                       Consumer<Double> progressCallback) {
        return downloader.download(zipUrl, progressCallback).thenApply(zipPath -> {
            try {
                // Verify checksum if one was provided
                if (expectedChecksum != null && !expectedChecksum.isBlank()) {
                    verifyChecksum(zipPath, expectedChecksum);
                }

                Path stagingDir = UPDATES_DIR.resolve("update-staging");
                extractZip(zipPath, stagingDir);

                // Clean up ZIP after successful extraction
                Files.deleteIfExists(zipPath);

                return unwrapSingleSubdir(stagingDir);
            } catch (Exception e) {
                throw new RuntimeException("ZIP extraction failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Launches pgn-updater.jar to swap files and relaunch the app.
     * Caller is responsible for exiting the app.
     */
    public void launchUpdaterAndExit(Path stagingDir) throws IOException {
        // Find updater JAR: check app dir first, then staging as fallback
        Path appDir = resolveAppDir();
        Path updaterJar = appDir.resolve("pgn-updater.jar");
        if (!Files.isRegularFile(updaterJar)) {
            // Fallback: use the JAR from the staging (new version)
            updaterJar = stagingDir.resolve("pgn-updater.jar");
        }
        if (!Files.isRegularFile(updaterJar)) {
            throw new IOException("pgn-updater.jar not found in app dir or staging dir");
        }

        long pid = ProcessHandle.current().pid();

        // Derive exe name from current installation
        String exeName = resolveExeName(appDir);

        log.info("Launching updater: jar={}, pid={}, appDir={}, staging={}, exe={}",
                updaterJar, pid, appDir, stagingDir, exeName);

        // Pick the java executable: prefer appDir/runtime, then staging runtime, then the running JVM
        String javaPath = resolveJava(appDir, stagingDir);

        new ProcessBuilder(
                javaPath, "-jar", updaterJar.toString(),
                String.valueOf(pid),
                appDir.toString(),
                stagingDir.toString(),
                exeName
        ).directory(appDir.toFile())
         .inheritIO()
         .start();
    }

    /**
     * Resolves the app image directory (the folder containing the .exe + runtime/).
     * Walks up from the java.home (which is appDir/runtime) to find the parent of runtime/.
     */
    private Path resolveAppDir() {
        Path current = Path.of(System.getProperty("java.home"));
        // Walk up until we reach the 'runtime' directory (the root has no file name)
        while (current != null && (current.getFileName() == null
                || !"runtime".equals(current.getFileName().toString()))) {
            current = current.getParent();
        }
        if (current != null) {
            return current.getParent();
        }
        return Path.of(System.getProperty("user.dir"));
    }

    /**
     * Finds the .exe name inside the current installation (e.g. "PGN Client.exe").
     */
    private String resolveExeName(Path appDir) {
        try (var stream = Files.list(appDir)) {
            return stream
                    .filter(p -> p.toString().toLowerCase().endsWith(".exe"))
                    .filter(p -> !p.getFileName().toString().equals("pgn-updater.jar"))
                    .map(p -> p.getFileName().toString())
                    .findFirst()
                    .orElse("PGN Client.exe");
        } catch (IOException e) {
            return "PGN Client.exe";
        }
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    private void verifyChecksum(Path file, String expected) throws Exception {
        String[] parts = expected.split(":", 2);
        String algorithm = parts.length == 2 ? parts[0].toUpperCase() : "SHA256";
        String hash = parts.length == 2 ? parts[1] : parts[0];

        log.info("Verifying checksum ({}) for {}", algorithm, file.getFileName());

        MessageDigest digest = MessageDigest.getInstance(algorithm.replace("SHA", "SHA-"));
        try (InputStream is = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }

        String actual = HexFormat.of().formatHex(digest.digest());
        if (!actual.equalsIgnoreCase(hash)) {
            throw new SecurityException("Checksum mismatch: expected %s, got %s".formatted(hash, actual));
        }

        log.info("Checksum verified OK");
    }

    private void extractZip(Path zipPath, Path destDir) throws IOException {
        log.info("Extracting {} to {}", zipPath.getFileName(), destDir);

        // Clean previous staging
        if (Files.exists(destDir)) {
            try (var walk = Files.walk(destDir)) {
                walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> { try { Files.delete(p); } catch (IOException ignored) {} });
            }
        }
        Files.createDirectories(destDir);

        int count = 0;
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().replace('\\', '/');
                if (name.endsWith("/")) name = name.substring(0, name.length() - 1);

                Path target = destDir.resolve(name).normalize();
                if (!target.startsWith(destDir)) {
                    throw new SecurityException("ZIP entry outside target dir: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    ensureParentDirs(target);
                    try (InputStream is = zipFile.getInputStream(entry)) {
                        Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    count++;
                }
            }
        }

        log.info("Extraction complete: {} files to {}", count, destDir);
    }

    /**
     * Finds the java executable for launching the updater.
     * Prefers appDir/runtime, falls back to staging runtime.
     */
    private String resolveJava(Path appDir, Path stagingDir) {
        // 1. Current installation runtime
        Path current = appDir.resolve("runtime").resolve("bin").resolve("java");
        // 2. Staging runtime
        Path staged = stagingDir.resolve("runtime").resolve("bin").resolve("java");
        // 3. Running JVM java.home as last resort
        Path fallback = Path.of(System.getProperty("java.home"), "bin", "java");

        for (Path candidate : new Path[]{current, staged, fallback}) {
            if (Files.isRegularFile(candidate) || Files.isRegularFile(Path.of(candidate + ".exe"))) {
                log.info("Using java: {}", candidate);
                return candidate.toString();
            }
        }
        // No candidate found; use the running JVM's java path anyway
        return fallback.toString();
    }

    /**
     * If the staging dir contains only one subdirectory and nothing else, unwrap it.
     */
    private Path unwrapSingleSubdir(Path dir) throws IOException {
        try (Stream<Path> list = Files.list(dir)) {
            List<Path> entries = list.toList();
            if (entries.size() == 1 && Files.isDirectory(entries.getFirst())) {
                log.info("Unwrapping single subdirectory: {}", entries.getFirst().getFileName());
                return entries.getFirst();
            }
        }
        return dir;
    }

    /**
     * Ensures all parent directories exist. Creates directories as needed.
     * If a regular file blocks directory creation, it's deleted.
     */
    private void ensureParentDirs(Path file) throws IOException {
        Path parent = file.getParent();
        if (parent == null || Files.isDirectory(parent)) return;

        if (Files.exists(parent) && !Files.isDirectory(parent)) {
            log.debug("Replacing file with directory: {}", parent);
            Files.delete(parent);
        }

        Files.createDirectories(parent);
    }
}
