/*
 * Unpacks zstd-compressed files and copies files into a game folder, each as an asynchronous task.
 * decompress writes its result next to the input and yields its path, which can then be passed to
 * apply. A failure in either method completes the returned future exceptionally, with the original
 * cause attached.
 */
package info.galvofen.pgn.client.games.patcher;

import com.github.luben.zstd.ZstdInputStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchApplier {

    private static final Logger log = LoggerFactory.getLogger(PatchApplier.class);

    /**
     * Runs on the common fork-join pool. Removing ".zst" from the name gives the output, so
     * patch.dll.zst becomes patch.dll in the same folder; an existing file of that name is
     * overwritten.
     */
    public CompletableFuture<Path> decompress(Path zstFile) {
        return CompletableFuture.supplyAsync(() -> {
            var outputName = zstFile.getFileName().toString().replace(".zst", "");
            var outputPath = zstFile.getParent().resolve(outputName);

            try (var fis = new FileInputStream(zstFile.toFile());
                 var zis = new ZstdInputStream(fis);
                 var fos = new FileOutputStream(outputPath.toFile())) {

                byte[] buffer = new byte[8192];
                long total = 0;
                int bytesRead;
                // Streams in 8192-byte chunks so the whole file is never held in memory; total is
                // only used for the log line.
                while ((bytesRead = zis.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                    total += bytesRead;
                }

                log.info("Decompressed {} → {} ({} bytes)", zstFile.getFileName(), outputName, total);
                return outputPath;
            } catch (Exception e) {
                log.error("Failed to decompress {}: {}", zstFile, e.getMessage());
                throw new RuntimeException("Decompression failed: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Copies the file into gameDir under the same name, replacing any existing file there; the
     * source file stays where it is.
     */
    public CompletableFuture<Void> apply(Path patchFile, Path gameDir) {
        return CompletableFuture.runAsync(() -> {
            try {
                var targetFile = gameDir.resolve(patchFile.getFileName().toString());
                Files.copy(patchFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
                log.info("Patch applied: {} → {}", patchFile.getFileName(), gameDir);
            } catch (Exception e) {
                log.error("Failed to apply patch: {}", e.getMessage());
                throw new RuntimeException("Patch apply failed: " + e.getMessage(), e);
            }
        });
    }
}
