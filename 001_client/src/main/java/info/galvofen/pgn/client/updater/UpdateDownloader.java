/*
 * Fetches an update file over HTTP into ~/.pgn/updates on a background thread, reporting
 * fractional progress as bytes arrive, and then starts the downloaded installer with the
 * platform's launcher. download and launchInstaller share only that directory: the path returned
 * by the first is what a caller passes to the second. Neither method exits the application. Every
 * request carries the version and fingerprint headers from FingerprintService.
 */
package info.galvofen.pgn.client.updater;

import info.galvofen.pgn.client.network.FingerprintService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads updates with progress callback and launches the installer.
 */
public class UpdateDownloader {

    private static final Logger log = LoggerFactory.getLogger(UpdateDownloader.class);
    /**
     * Resolved once at class load from user.home; download creates the folder on demand before
     * writing.
     */
    private static final Path DOWNLOAD_DIR = Path.of(System.getProperty("user.home"), ".pgn", "updates");

    /**
     * One client per instance is reused for every download; NORMAL follows redirects except from
     * HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Downloads the installer from the given URL to ~/.pgn/updates/.
     *
     * @param downloadUrl       URL of the installer file
     * @param progressCallback  called with 0.0 to 1.0 during download
     * @return Path to the downloaded file
     */
    public CompletableFuture<Path> download(String downloadUrl, Consumer<Double> progressCallback) {
        // supplyAsync without an executor runs on the common ForkJoinPool, so progressCallback is
        // invoked on that worker thread, not the JavaFX thread. Any failure completes the future
        // exceptionally with the RuntimeException below as its cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Files.createDirectories(DOWNLOAD_DIR);

                // Extract filename from URL
                String fileName = extractFileName(downloadUrl);
                Path targetPath = DOWNLOAD_DIR.resolve(fileName);

                // Try to delete existing file, but don't fail if we can't
                // Use a unique name to avoid conflicts
                try {
                    // An earlier file of the same name is removed first. If that fails, for
                    // example because the file is locked, the download goes to
                    // update-<currentTimeMillis>-<name> instead and the old file stays.
                    if (Files.exists(targetPath)) {
                        Files.delete(targetPath);
                        log.info("Deleted existing file: {}", targetPath);
                    }
                } catch (Exception deleteEx) {
                    // If we can't delete, use a unique name
                    targetPath = DOWNLOAD_DIR.resolve("update-" + System.currentTimeMillis() + "-" + fileName);
                    log.warn("Could not delete existing file, using temp name: {}", targetPath);
                }

                log.info("Downloading update from {} to {}", downloadUrl, targetPath);

                // Only spaces are encoded; any other character URI.create rejects makes it throw
                // before a request is sent.
                String requestUrl = downloadUrl.replace(" ", "%20");
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(requestUrl))
                        .timeout(Duration.ofMinutes(10))
                        .header("X-PGN-Version", FingerprintService.getVersion())
                        .header("X-PGN-Fingerprint", FingerprintService.getFingerprint())
                        .GET()
                        .build();

                HttpResponse<InputStream> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofInputStream());

                // Any status other than 200, including other 2xx codes, fails the download before
                // anything is written.
                if (response.statusCode() != 200) {
                    throw new RuntimeException("Download failed: HTTP " + response.statusCode());
                }

                // Without a Content-Length header the value is -1 and intermediate progress is
                // skipped, leaving only the final 1.0 report.
                long contentLength = response.headers()
                        .firstValueAsLong("Content-Length").orElse(-1);

                try (InputStream in = response.body();
                     OutputStream out = Files.newOutputStream(targetPath)) {
                    byte[] buffer = new byte[8192];
                    long totalRead = 0;
                    int bytesRead;

                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                        totalRead += bytesRead;

                        if (progressCallback != null && contentLength > 0) {
                            // For example, 8192 bytes read of a Content-Length of 81920 reports
                            // 0.1.
                            double progress = (double) totalRead / contentLength;
                            progressCallback.accept(progress);
                        }
                    }
                }

                long downloadedSize = Files.size(targetPath);
                log.info("Download complete: {} ({} bytes)", fileName, downloadedSize);

                if (progressCallback != null) {
                    progressCallback.accept(1.0);
                }

                return targetPath;

            } catch (Exception e) {
                log.error("Download failed: {}", e.getMessage());
                throw new RuntimeException("Download failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Launches the downloaded installer. The caller handles exiting the application.
     */
    public void launchInstaller(Path installerPath) {
        try {
            log.info("Launching installer: {}", installerPath);

            String os = System.getProperty("os.name").toLowerCase();
            String fileName = installerPath.toString().toLowerCase();

            if (os.contains("win")) {
                // Files ending in .msi go through msiexec /i; anything else goes through cmd
                // start, where the empty string is the window-title argument so a path with spaces
                // is not taken as the title. Processes are started and not waited on.
                if (fileName.endsWith(".msi")) {
                    // MSI installer: use msiexec
                    new ProcessBuilder("msiexec", "/i", installerPath.toString()).start();
                } else {
                    // EXE installer: launch directly via cmd
                    new ProcessBuilder("cmd", "/c", "start", "", installerPath.toString()).start();
                }
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", installerPath.toString()).start();
            } else {
                // Other systems: make executable and run
                installerPath.toFile().setExecutable(true);
                // On systems other than Windows and macOS the file is marked executable and run
                // directly as a program.
                new ProcessBuilder(installerPath.toString()).start();
            }

            // Don't exit the app here - let the caller handle the exit.

        } catch (Exception e) {
            log.error("Failed to launch installer: {}", e.getMessage());
            throw new RuntimeException("Failed to launch installer", e);
        }
    }

    private String extractFileName(String url) {
        int lastSlash = url.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash < url.length() - 1) {
            String name = url.substring(lastSlash + 1);
            if (name.contains("?")) {
                name = name.substring(0, name.indexOf('?'));
            }
            return name;
        }
        return "pgn-client-update.exe";
    }
}
