package info.galvofen.pgn.client.games.patcher;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings an AoE2 folder to the Microsoft 1.0c executable. The exe is kept in the
 * AoE2 patch cache and downloaded from the downloads base when missing.
 */
public class Base10cInstaller {

    private static final Logger log = LoggerFactory.getLogger(Base10cInstaller.class);
    private static final String EXE_10C = "age2_x1_10c.exe";
    /** The 1.0c age2_x1.exe is over 3 MB; older executables are smaller. */
    private static final long MIN_10C_SIZE = 3L * 1024 * 1024;

    private Consumer<String> statusCallback = msg -> {};

    public void setStatusCallback(Consumer<String> callback) {
        this.statusCallback = callback;
    }

    private void status(String msg) {
        log.info(msg);
        statusCallback.accept(msg);
    }

    /**
     * @return true when age2_x1/age2_x1.exe is the 1.0c executable (over 3 MB)
     */
    public boolean isAlreadyPatched(Path gameDir) {
        Path exe = gameDir.resolve("age2_x1").resolve("age2_x1.exe");
        try {
            return Files.isRegularFile(exe) && Files.size(exe) > MIN_10C_SIZE;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Installs the 1.0c executable as age2_x1/age2_x1.exe, keeping the current exe
     * once as age2_x1.exe.original.
     */
    public void installInto(Path gameDir) throws IOException, InterruptedException {
        Path cached = AoE2PatchOrchestrator.PATCHES_CACHE.resolve(EXE_10C);
        if (!Files.exists(cached)) {
            status("Downloading 1.0c executable...");
            Files.createDirectories(cached.getParent());
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(AoE2PatchOrchestrator.DOWNLOADS_BASE + EXE_10C))
                .timeout(Duration.ofMinutes(5))
                .GET()
                .build();
            HttpResponse<Path> response;
            try {
                response = HttpClient.newHttpClient()
                    .send(request, HttpResponse.BodyHandlers.ofFile(cached));
            } catch (IOException e) {
                // Don't keep a partial download as the cached exe
                Files.deleteIfExists(cached);
                throw e;
            }
            if (response.statusCode() != 200) {
                // Don't keep the error body as a cached exe
                Files.deleteIfExists(cached);
                throw new IOException("1.0c executable download failed: HTTP " + response.statusCode());
            }
        }

        Path exe = gameDir.resolve("age2_x1").resolve("age2_x1.exe");
        Path backup = gameDir.resolve("age2_x1").resolve("age2_x1.exe.original");
        if (Files.exists(exe) && !Files.exists(backup)) {
            Files.copy(exe, backup);
            status("Pre-1.0c exe backed up to age2_x1.exe.original");
        }
        Files.copy(cached, exe, StandardCopyOption.REPLACE_EXISTING);
        status("1.0c executable installed (" + Files.size(exe) + " bytes)");
    }
}
