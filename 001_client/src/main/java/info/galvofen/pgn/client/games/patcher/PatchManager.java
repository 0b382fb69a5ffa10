/*
 * Keeps game patches and mods in a per-user folder and installs missing ones after asking the
 * user. Each ensure method first looks for an .installed marker; if it is absent, it posts a
 * confirmation dialog to the JavaFX thread and returns a future whose worker thread waits on a
 * latch for the answer, then downloads, tries zstd decompression and writes the marker. Every
 * dialog goes through Platform.runLater, so failures on the worker thread surface as error alerts
 * while the future completes with false. Patches live under PATCHES_DIR/slug/name and mods under
 * PATCHES_DIR/slug/mods/name, with names passed through sanitize.
 */
package info.galvofen.pgn.client.games.patcher;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdIOException;
import com.github.luben.zstd.ZstdInputStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchManager {

    private static final Logger log = LoggerFactory.getLogger(PatchManager.class);
    /**
     * Resolves to .pgn/patches inside the user's home directory, read once when the class loads.
     */
    private static final Path PATCHES_DIR = Path.of(System.getProperty("user.home"), ".pgn", "patches");

    /**
     * One client serves every download; send blocks the calling worker thread, which is never the
     * JavaFX thread here.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();

    /**
     * Checks if a patch is installed locally.
     */
    public boolean isPatchInstalled(String gameSlug, String patchDisplayName) {
        // The name is sanitized the same way downloadAndInstall sanitizes it, so both compute the
        // same folder.
        Path patchDir = PATCHES_DIR.resolve(gameSlug).resolve(sanitize(patchDisplayName));
        // Only the marker written after a completed install counts; a failed download leaves other files
        return Files.exists(patchDir.resolve(".installed"));
    }

    /**
     * Checks if a mod is installed locally.
     */
    public boolean isModInstalled(String gameSlug, String modName) {
        // Mods sit in a mods folder beside the patch folders; ensureModInstalled writes there by
        // passing slug + "/mods" as the subdirectory.
        Path modDir = PATCHES_DIR.resolve(gameSlug).resolve("mods").resolve(sanitize(modName));
        // Only the marker written after a completed install counts; a failed download leaves other files
        return Files.exists(modDir.resolve(".installed"));
    }

    /**
     * Ensures a patch is installed. If not, prompts the user and downloads it.
     * Returns true when the patch is ready, false if the user declined or download failed.
     */
    public CompletableFuture<Boolean> ensurePatchInstalled(String gameSlug, PatchInfo.PatchVersion patch) {
        // An installed patch completes at once with true and shows no dialog.
        if (isPatchInstalled(gameSlug, patch.getDisplayName())) {
            log.info("Patch already installed: {}", patch.getDisplayName());
            return CompletableFuture.completedFuture(true);
        }

        // The answer crosses from the JavaFX thread to the worker thread, so it goes through an
        // AtomicBoolean and a latch counted down once the dialog closes.
        AtomicBoolean accepted = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);

        // The dialog must be built on the JavaFX thread; a caller on that thread must not block on
        // the returned future, or the dialog never runs and the latch never opens.
        Platform.runLater(() -> {
            String sizeStr = formatSize(patch.getFileSizeBytes());
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Patch Required");
            alert.setHeaderText("Download " + patch.getDisplayName() + "?");
            alert.setContentText("This room requires " + patch.getDisplayName() + ".\n" +
                    "Download size: " + sizeStr + "\n\n" +
                    "You cannot play without this patch.");

            ButtonType downloadBtn = new ButtonType("Download");
            alert.getButtonTypes().setAll(downloadBtn, ButtonType.CANCEL);
            Optional<ButtonType> result = alert.showAndWait();
            // Only Download counts as acceptance; Cancel or a dialog closed with no result leaves
            // accepted false.
            accepted.set(result.isPresent() && result.get() != ButtonType.CANCEL);
            latch.countDown();
        });

        // supplyAsync runs on the common ForkJoinPool, whose thread sits in latch.await until the
        // user answers.
        return CompletableFuture.supplyAsync(() -> {
            // An interrupted wait completes the future with false, as if the user declined.
            try { latch.await(); } catch (InterruptedException e) { return false; }
            if (!accepted.get()) return false;

            // A blank or missing URL shows an error instead of attempting a request.
            if (patch.getDownloadUrl() != null && !patch.getDownloadUrl().isBlank()) {
                return downloadAndInstall(gameSlug, patch.getDisplayName(), patch.getDownloadUrl());
            } else {
                log.warn("No download URL for patch: {}", patch.getDisplayName());
                Platform.runLater(() -> showError("Patch not available for download yet."));
                return false;
            }
        });
    }

    /**
     * Ensures a mod is installed. If not, prompts the user and downloads it.
     */
    public CompletableFuture<Boolean> ensureModInstalled(String gameSlug, String modName,
                                                          String downloadUrl, Long sizeBytes) {
        // Mirrors ensurePatchInstalled but keys the install on the raw mod name and shows a
        // missing size as unknown.
        if (isModInstalled(gameSlug, modName)) {
            log.info("Mod already installed: {}", modName);
            return CompletableFuture.completedFuture(true);
        }

        AtomicBoolean accepted = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);

        Platform.runLater(() -> {
            String sizeStr = sizeBytes != null ? formatSize(sizeBytes) : "unknown";
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Mod Required");
            alert.setHeaderText("Download " + modName + "?");
            alert.setContentText("This room requires the mod " + modName + ".\n" +
                    "Download size: " + sizeStr + "\n\n" +
                    "All players must have this mod.");

            ButtonType downloadBtn = new ButtonType("Download");
            alert.getButtonTypes().setAll(downloadBtn, ButtonType.CANCEL);
            Optional<ButtonType> result = alert.showAndWait();
            accepted.set(result.isPresent() && result.get() != ButtonType.CANCEL);
            latch.countDown();
        });

        return CompletableFuture.supplyAsync(() -> {
            try { latch.await(); } catch (InterruptedException e) { return false; }
            if (!accepted.get()) return false;

            if (downloadUrl != null && !downloadUrl.isBlank()) {
                // Path.resolve splits "slug/mods" into two levels, matching the folder
                // isModInstalled checks.
                return downloadAndInstall(gameSlug + "/mods", modName, downloadUrl);
            } else {
                Platform.runLater(() -> showError("Mod not available for download yet."));
                return false;
            }
        });
    }

    /**
     * Downloads a .pgn file and decompresses it into the local patches directory.
     */
    private boolean downloadAndInstall(String subDir, String name, String url) {
        try {
            Path targetDir = PATCHES_DIR.resolve(subDir).resolve(sanitize(name));
            Files.createDirectories(targetDir);

            Path tempFile = targetDir.resolve("download.pgn");

            log.info("Downloading {} from {}", name, url);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofMinutes(30))
                    .GET()
                    .build();

            // The body is written to download.pgn before the status is known, so a failed response
            // still leaves that file behind, but no marker.
            HttpResponse<Path> response = httpClient.send(request,
                    HttpResponse.BodyHandlers.ofFile(tempFile));

            // Any status other than 200, including other 2xx codes, counts as failure.
            if (response.statusCode() != 200) {
                log.error("Download failed: HTTP {}", response.statusCode());
                Platform.runLater(() -> showError("Download failed: HTTP " + response.statusCode()));
                return false;
            }

            log.info("Downloaded {} ({} bytes)", name, Files.size(tempFile));

            // tempFile is always named download.pgn, so this branch always runs and every download
            // is offered to the zstd decoder.
            if (tempFile.toString().endsWith(".pgn") || tempFile.toString().endsWith(".zst")) {
                // Check if it's zstd compressed
                try (FileInputStream fis = new FileInputStream(tempFile.toFile());
                     ZstdInputStream zis = new ZstdInputStream(fis)) {
                    // Decompress to patch.tar
                    Path extractedFile = targetDir.resolve("patch.tar");
                    try (FileOutputStream fos = new FileOutputStream(extractedFile.toFile())) {
                        zis.transferTo(fos);
                    }
                    log.info("Decompressed to {}", extractedFile);
                } catch (Exception e) {
                    // A zst stream that breaks off or is corrupt fails the install
                    if (!(e instanceof ZstdIOException z) || z.getErrorCode() != Zstd.errPrefixUnknown()) throw e;
                    // Not compressed, keep as-is
                    log.info("Not a zst file, keeping as-is: {}", e.getMessage());
                }
            }

            // Write marker file
            Path marker = targetDir.resolve(".installed");
            // The marker holds three lines: the name, the URL and the install time in epoch
            // milliseconds; it is written only after download and decompression succeed.
            Files.writeString(marker, name + "\n" + url + "\n" + System.currentTimeMillis());

            log.info("Patch/mod installed: {} → {}", name, targetDir);
            // The success dialog is only queued; the method returns true without waiting for it to
            // close.
            Platform.runLater(() -> {
                Alert completeAlert = new Alert(Alert.AlertType.INFORMATION);
                completeAlert.setTitle("Download Complete");
                completeAlert.setHeaderText(name + " installed successfully");
                completeAlert.showAndWait();
            });
            return true;

        } catch (Exception e) {
            // Covers malformed URLs, network and I/O errors and rethrown decoder errors; each ends
            // in an error dialog and false.
            log.error("Failed to download/install {}: {}", name, e.getMessage());
            Platform.runLater(() -> showError("Failed to install " + name + ": " + e.getMessage()));
            return false;
        }
    }

    /**
     * Replaces each character outside letters, digits, dot, underscore and hyphen with an
     * underscore, e.g. "Cool Mod 1.2" becomes "Cool_Mod_1.2"; names that differ only in such
     * characters share one folder.
     */
    private String sanitize(String name) {
        return name.replaceAll("[^a-zA-Z0-9._\\-]", "_");
    }

    /**
     * Picks the first unit the value falls below, with one decimal formatted in the default
     * locale: 1536 gives "1.5 KB", 5242880 gives "5.0 MB"; 1024*1024*1024 still fits in an int, so
     * the comparisons do not overflow.
     */
    private String formatSize(Long bytes) {
        if (bytes == null) return "unknown";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Must run on the JavaFX thread, so every caller queues it through Platform.runLater; the null
     * header leaves only the message text.
     */
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
