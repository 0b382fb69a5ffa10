/*
 * Prepares and starts the game executable under config.gameDir for a single launch. launch runs
 * four steps in a fixed order. It creates the PGN/AOC folder tree, puts age.dll into age2_x1 from
 * a local file or over HTTP, fills a named shared-memory block with flags, paths, names and
 * menu.ini text at fixed byte offsets, and then starts age2_x1.exe. The mutex handle, mapping
 * handle and view are kept in instance fields, so the block stays alive after launch returns until
 * cleanup releases them. An IOException from the folder, DLL or process step stops the sequence
 * before the later steps run.
 */
package info.galvofen.pgn.client.games.launcher;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AoE2Launcher {
    private static final Logger log = LoggerFactory.getLogger(AoE2Launcher.class);

    private static final String SHMEM_NAME = "PGNLaunchShMem";
    private static final String MUTEX_NAME = "PGNLaunchShMutex";
    /**
     * The size of the mapped block; writeAscii clamps against it, so the menu.ini field at 14120
     * holds at most 16424 - 14120 - 1 = 2303 ASCII bytes plus its terminator.
     */
    private static final int SHMEM_SIZE = 16412 + 12; // 16424
    private static final int MAGIC = 0x50474E01; // "PGN\x01"

    /**
     * Set by createSharedMemory and released by cleanup; each one stays null before launch, after
     * cleanup, or when its creation failed.
     */
    private WinNT.HANDLE hMap;
    private WinNT.HANDLE hMutex;
    private Pointer mem;

    /**
     * Mutable settings for one launch: gameDir is used by every step, while the other fields may
     * be null and are then skipped or defaulted, with ageDllPath falling back to a download and
     * modVersion to "1.0".
     */
    public static class AoE2LaunchConfig {
        public Path gameDir;
        public Path ageDllPath;       // local age.dll path (or null = download from HTTP)
        public String patchName;
        public String modName;
        public String modVersion;
        public List<String> localMods;
        public String menuIniContent;
        public boolean singlePlayer;
    }

    /**
     * Concatenated once at class load, so the environment current at that moment fixes the URL for
     * the life of the class.
     */
    private static final String AGE_DLL_URL =
            info.galvofen.pgn.client.app.Environment.current().getDownloadsBaseUrl() + "/patches/aoe2/age.dll";

    /**
     * The shared-memory block is filled before the executable is started, and the DLL is in place
     * before either of them.
     */
    public void launch(AoE2LaunchConfig config) throws IOException {
        log.info("Launching AoE2: patch={}, mod={}, singlePlayer={}",
                config.patchName, config.modName, config.singlePlayer);

        // Step 1: Set up PGN folder structure
        setupFolders(config);

        // Step 2: Copy age.dll (local file or download from HTTP)
        copyAgeDll(config);

        // Step 3: Create shared memory with all structured fields
        createSharedMemory(config);

        // Step 4: Launch age2_x1.exe elevated
        launchExe(config);
    }

    /**
     * createDirectories also makes missing parents and does nothing for folders that already
     * exist, so a repeat launch does not fail here.
     */
    private void setupFolders(AoE2LaunchConfig config) throws IOException {
        Path pgnBase = config.gameDir.resolve("PGN").resolve("AOC");
        Files.createDirectories(pgnBase.resolve("Patches"));
        Files.createDirectories(pgnBase.resolve("Data Mods"));
        Files.createDirectories(pgnBase.resolve("Local Mods"));
        log.info("PGN folder structure created at {}", pgnBase);
    }

    /**
     * The local file is used only when its path is set and exists, otherwise the DLL comes from
     * AGE_DLL_URL; either way age2_x1/age.dll is overwritten.
     */
    private void copyAgeDll(AoE2LaunchConfig config) throws IOException {
        Path ageDllTarget = config.gameDir.resolve("age2_x1").resolve("age.dll");

        if (config.ageDllPath != null && Files.exists(config.ageDllPath)) {
            // Local copy
            Files.copy(config.ageDllPath, ageDllTarget, StandardCopyOption.REPLACE_EXISTING);
            log.info("age.dll copied from local: {}", config.ageDllPath);
        } else {
            // Download from HTTP
            log.info("Downloading age.dll from server...");
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(AGE_DLL_URL))
                        .timeout(Duration.ofSeconds(30))
                        .GET()
                        .build();
                // The body goes to a side file, so an error answer never replaces the DLL in place.
                Path download = ageDllTarget.resolveSibling("age.dll.download");
                // send blocks until the body has been written to the side file or the 30-second
                // request timeout ends it with an exception.
                HttpResponse<Path> response = HttpClient.newHttpClient()
                        .send(request, HttpResponse.BodyHandlers.ofFile(download));
                // Only status 200 counts as success; any other code deletes the side file and
                // throws, leaving any existing age.dll untouched.
                if (response.statusCode() == 200) {
                    Files.move(download, ageDllTarget, StandardCopyOption.REPLACE_EXISTING);
                    log.info("age.dll downloaded to {} ({} bytes)", ageDllTarget,
                            Files.size(ageDllTarget));
                } else {
                    Files.delete(download);
                    throw new IOException("Failed to download age.dll: HTTP " + response.statusCode());
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping, so callers can still see that the
                // thread was interrupted.
                Thread.currentThread().interrupt();
                throw new IOException("age.dll download interrupted", e);
            }
        }
    }

    /**
     * Failures here are logged, not thrown: a failed mutex only warns, and a failed mapping or
     * view returns early with nothing written while launch goes on to start the game.
     */
    private void createSharedMemory(AoE2LaunchConfig config) {
        hMutex = Kernel32.INSTANCE.CreateMutex(null, false, MUTEX_NAME);
        if (hMutex == null) {
            log.warn("Failed to create mutex: {}", Kernel32.INSTANCE.GetLastError());
        }

        // INVALID_HANDLE_VALUE backs the mapping with the system paging file; the size is given as
        // high word 0 and low word SHMEM_SIZE.
        hMap = Kernel32.INSTANCE.CreateFileMapping(
                WinNT.INVALID_HANDLE_VALUE, null,
                WinNT.PAGE_READWRITE, 0, SHMEM_SIZE, SHMEM_NAME);

        if (hMap == null) {
            log.error("Failed to create shared memory: {}", Kernel32.INSTANCE.GetLastError());
            return;
        }

        mem = Kernel32.INSTANCE.MapViewOfFile(hMap, WinNT.FILE_MAP_WRITE, 0, 0, SHMEM_SIZE);

        if (mem == null) {
            log.error("Failed to map shared memory: {}", Kernel32.INSTANCE.GetLastError());
            return;
        }

        // Zero the entire region
        mem.clear(SHMEM_SIZE);

        // Write header: magic and launch flags
        mem.setInt(0, MAGIC);
        // Byte 4 stays 0 from the clear; bytes 6 and 8 follow singlePlayer and the other listed
        // bytes are fixed at 1.
        mem.setByte(5, (byte) 1);
        mem.setByte(6, (byte) (config.singlePlayer ? 1 : 0));
        mem.setByte(7, (byte) 1);
        mem.setByte(8, (byte) (config.singlePlayer ? 1 : 0));
        mem.setByte(9, (byte) 1);
        mem.setByte(10, (byte) 1);
        mem.setByte(11, (byte) 1);
        mem.setByte(12, (byte) 1);
        mem.setByte(15, (byte) 1);

        // Game name (offset 28)
        writeAscii(mem, 28, "AOC");

        Path pgnBase = config.gameDir.resolve("PGN").resolve("AOC");

        // Mod path (offset 1156), mod name (offset 1678), mod version (offset 1778)
        if (config.modName != null && !config.modName.isBlank()) {
            // Mod fields are written only for a non-blank modName; otherwise they keep the zeros
            // from the clear.
            Path modDir = pgnBase.resolve("Data Mods").resolve(config.modName);
            writeWideString(mem, 1156, modDir.toString());
            writeAscii(mem, 1678, config.modName);
            writeAscii(mem, 1778,
                    config.modVersion != null ? config.modVersion : "1.0");
        }

        // Patch path (offset 1812) and patch name (offset 2334)
        if (config.patchName != null) {
            // patchName is checked only for null, so an empty name resolves to the Patches folder
            // itself.
            Path patchDir = pgnBase.resolve("Patches").resolve(config.patchName);
            writeWideString(mem, 1812, patchDir.toString());
            writeAscii(mem, 2334, config.patchName);
        }

        // Local mods directory (offset 2444)
        Path localModsDir = pgnBase.resolve("Local Mods");
        // Written on every launch, unlike the optional fields around it.
        writeWideString(mem, 2444, localModsDir.toString());

        // Local mods list, joined with '?' (offset 2966)
        if (config.localMods != null && !config.localMods.isEmpty()) {
            // For example, the names [a, b] are stored as "a?b" in UTF-16LE.
            writeWideString(mem, 2966,
                    String.join("?", config.localMods));
        }

        // Menu.ini content (offset 14120): explicit content, else the patch's menu.ini
        if (config.menuIniContent != null) {
            // Explicit content takes precedence; the patch's menu.ini is read only when no content
            // is given and a patch is named, and a read failure leaves the field zeroed.
            writeAscii(mem, 14120, config.menuIniContent);
        } else if (config.patchName != null) {
            Path menuIni = pgnBase.resolve("Patches").resolve(config.patchName).resolve("menu.ini");
            if (Files.exists(menuIni)) {
                try {
                    writeAscii(mem, 14120, Files.readString(menuIni));
                } catch (IOException e) {
                    log.warn("Failed to read menu.ini: {}", e.getMessage());
                }
            }
        }

        // Further PGN-specific flags
        mem.setByte(4012, (byte) 1);
        mem.setByte(5198, (byte) 1);
        mem.setByte(12565, (byte) 1);
        mem.setByte(12566, (byte) 1);
        mem.setByte(12567, (byte) 'e');

        log.info("Shared memory {} created ({} bytes)", SHMEM_NAME, SHMEM_SIZE);
    }

    /**
     * If os.name contains "win", PowerShell Start-Process with -Verb RunAs starts the game
     * elevated; otherwise the exe runs directly. start returns without waiting for the game.
     */
    private void launchExe(AoE2LaunchConfig config) throws IOException {
        Path exePath = config.gameDir.resolve("age2_x1").resolve("age2_x1.exe");
        Path workDir = config.gameDir.resolve("age2_x1");
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) {
            // Launch elevated via PowerShell so Windows shows the UAC prompt.
            // Single quotes are doubled to keep the paths inside PowerShell string literals.
            ProcessBuilder pb = new ProcessBuilder(
                    "powershell", "-Command",
                    "Start-Process -FilePath '" + exePath.toString().replace("'", "''")
                            + "' -WorkingDirectory '" + workDir.toString().replace("'", "''") + "' -Verb RunAs"
            );
            pb.start();
        } else {
            ProcessBuilder pb = new ProcessBuilder(exePath.toString());
            pb.directory(workDir.toFile());
            pb.start();
        }
        log.info("AoE2 launched: {} (workDir: {})", exePath, workDir);
    }

    /**
     * Releases in reverse order of creation and nulls each field, so a second call, or a call
     * before launch, only logs.
     */
    public void cleanup() {
        if (mem != null) {
            Kernel32.INSTANCE.UnmapViewOfFile(mem);
            mem = null;
        }
        if (hMap != null) {
            Kernel32.INSTANCE.CloseHandle(hMap);
            hMap = null;
        }
        if (hMutex != null) {
            Kernel32.INSTANCE.CloseHandle(hMutex);
            hMutex = null;
        }
        log.info("Shared memory cleaned up");
    }

    /**
     * US_ASCII encoding turns non-ASCII characters into '?'. With the cap, for example, a
     * 3000-byte string at 14120 is cut to 2303 bytes, and its terminator lands at 16423, the last
     * byte of the view.
     */
    private void writeAscii(Pointer mem, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        // Cut at the end of the mapped view, keeping room for the terminator (menu.ini is the last field).
        int length = Math.min(bytes.length, SHMEM_SIZE - offset - 1);
        mem.write(offset, bytes, 0, length);
        mem.setByte(offset + length, (byte) 0);
    }

    /**
     * Uses two bytes per BMP character plus a two-byte zero; for example, "AOC" at 1156 fills 1156
     * to 1161, with the terminator at 1162 and 1163.
     */
    private void writeWideString(Pointer mem, int offset, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_16LE);
        mem.write(offset, bytes, 0, bytes.length);
        mem.setShort(offset + bytes.length, (short) 0); // null terminator
    }
}
