/*
 * Detects a copy of the app installed under the Program Files folders and tells whether the
 * running JVM comes from there or from the per-user folder. It also removes the old install by
 * running a PowerShell WMI uninstall. The checks read only environment variables and the java.home
 * property, keep no state, and can be called in any order. findLegacyInstall looks at the disk,
 * while isRunningFromLegacy and isRunningFromNewLocation compare path strings only.
 */
package info.galvofen.pgn.client.updater;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates from legacy MSI installations (C:\Program Files) to the new
 * {@code %LOCALAPPDATA%\PGN Client} location for seamless auto-updates.
 */
public final class LegacyMigration {

    private static final Logger log = LoggerFactory.getLogger(LegacyMigration.class);
    private static final String APP_DIR_NAME = "PGN Client";

    private LegacyMigration() {}

    /**
     * Falls back to user.home\AppData\Local when LOCALAPPDATA is unset or blank, so the result is
     * never null; isRunningFromNewLocation compares against this same path.
     */
    public static Path newInstallPath() {
        String localAppData = System.getenv("LOCALAPPDATA");
        if (localAppData == null || localAppData.isBlank()) {
            localAppData = Path.of(System.getProperty("user.home"), "AppData", "Local").toString();
        }
        return Path.of(localAppData, APP_DIR_NAME);
    }

    public static Optional<Path> findLegacyInstall() {
        String pf = System.getenv("ProgramFiles");
        String pfx86 = System.getenv("ProgramFiles(x86)");

        // ProgramFiles is tried before ProgramFiles(x86), so when both hold a valid install the
        // first one is returned; an unset variable just skips that folder.
        if (pf != null) {
            Path legacy = Path.of(pf, APP_DIR_NAME);
            if (isValidInstallation(legacy)) {
                log.info("Found legacy installation at {}", legacy);
                return Optional.of(legacy);
            }
        }
        if (pfx86 != null) {
            Path legacy = Path.of(pfx86, APP_DIR_NAME);
            if (isValidInstallation(legacy)) {
                log.info("Found legacy installation at {}", legacy);
                return Optional.of(legacy);
            }
        }
        return Optional.empty();
    }

    public static boolean isRunningFromLegacy() {
        String javaHome = System.getProperty("java.home");
        if (javaHome == null) return false;

        // This is a case-insensitive string prefix test. A java.home of C:\Program Files\PGN
        // Client\runtime starts with c:\program files and counts as legacy, and C:\Program Files
        // (x86) shares that prefix, so it matches too.
        String normalized = Path.of(javaHome).toAbsolutePath().normalize().toString().toLowerCase();
        String pf = System.getenv("ProgramFiles");
        String pfx86 = System.getenv("ProgramFiles(x86)");

        return (pf != null && normalized.startsWith(pf.toLowerCase()))
            || (pfx86 != null && normalized.startsWith(pfx86.toLowerCase()));
    }

    public static boolean isRunningFromNewLocation() {
        String javaHome = System.getProperty("java.home");
        if (javaHome == null) return false;

        String normalized = Path.of(javaHome).toAbsolutePath().normalize().toString().toLowerCase();
        return normalized.startsWith(newInstallPath().toString().toLowerCase());
    }

    /**
     * Silently uninstalls the legacy MSI via WMI. Returns true if exit code 0.
     */
    public static boolean uninstallLegacy() {
        try {
            log.info("Attempting to uninstall legacy MSI installation");

            ProcessBuilder pb = new ProcessBuilder(
                "powershell.exe", "-NoProfile", "-Command",
                "Get-WmiObject -Class Win32_Product | " +
                "Where-Object { $_.Name -like '*PGN Client*' } | " +
                "ForEach-Object { $_.Uninstall() }"
            );
            pb.redirectErrorStream(true);
            // The output goes to a file and is read after the wait, so a stalled command cannot
            // hold this past the timeout.
            Path outputFile = Files.createTempFile("pgn-legacy-uninstall", ".log");
            outputFile.toFile().deleteOnExit();
            pb.redirectOutput(outputFile.toFile());
            Process proc = pb.start();

            // Waits at most 60 seconds. A timeout kills the process and returns false, and any
            // exception from starting it or reading the log also yields false rather than
            // propagating.
            boolean exited = proc.waitFor(60, TimeUnit.SECONDS);

            if (!exited) {
                proc.destroyForcibly();
                log.warn("Legacy uninstall timed out");
                return false;
            }

            String output = new String(Files.readAllBytes(outputFile));
            log.info("Legacy uninstall result (exit {}): {}", proc.exitValue(), output.trim());
            // The exit code checked is that of the powershell process itself, read only after it
            // has ended within the wait.
            return proc.exitValue() == 0;

        } catch (Exception e) {
            log.warn("Failed to uninstall legacy: {}", e.getMessage());
            return false;
        }
    }

    /**
     * A folder counts as an install only if it is a directory holding at least one of the launcher
     * exe, an app entry or a runtime entry, so an empty leftover folder is ignored.
     */
    private static boolean isValidInstallation(Path dir) {
        if (!Files.isDirectory(dir)) return false;
        return Files.exists(dir.resolve("PGN Client.exe"))
            || Files.exists(dir.resolve("app"))
            || Files.exists(dir.resolve("runtime"));
    }
}
