/*
 * Reports whether the Windows DirectPlay component is usable for the games that need it, and can
 * try to turn it on. The no-argument detect requires both DirectPlay DLLs in SysWOW64 and then
 * asks DISM for the feature state. detect with a game folder first accepts a dplayx.dll found in
 * that folder. enableDirectPlay runs DISM to enable the feature and maps its exit code to an
 * EnableResult. Both DISM calls run through cmd in a child process whose merged output is read
 * line by line.
 */
package info.galvofen.pgn.client.games.patcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectPlayDetector {

    private static final Logger log = LoggerFactory.getLogger(DirectPlayDetector.class);

    /**
     * 32-bit system DLLs checked by detect; both must exist for DirectPlay to count as present.
     */
    private static final Path DPLAYX_DLL = Path.of("C:\\Windows\\SysWOW64\\dplayx.dll");
    private static final Path DPWSOCKX_DLL = Path.of("C:\\Windows\\SysWOW64\\dpwsockx.dll");
    /**
     * Byte sizes compared against the files found; a mismatch is only logged and does not change
     * the status returned.
     */
    private static final long EXPECTED_DPLAYX_SIZE = 226816L;
    private static final long EXPECTED_DPWSOCKX_SIZE = 48640L;

    /**
     * Game ids checked by requiresDirectPlay with exact, case-sensitive matching; any id not
     * listed returns false.
     */
    private static final List<String> DIRECTPLAY_GAMES = List.of("rt3", "aoe2", "aoe1", "swgb");

    public static boolean requiresDirectPlay(String gameId) {
        return DIRECTPLAY_GAMES.contains(gameId);
    }

    /**
     * Both DLLs plus feature ENABLED gives present and functional; DISABLED gives present but not
     * functional; UNKNOWN gives present and functional. A missing DLL gives neither, without
     * running DISM.
     */
    public DirectPlayStatus detect() {
        boolean dplayxExists = Files.exists(DPLAYX_DLL);
        boolean dpwsockxExists = Files.exists(DPWSOCKX_DLL);

        if (dplayxExists && dpwsockxExists) {
            try {
                long dplayxSize = Files.size(DPLAYX_DLL);
                long dpwsockxSize = Files.size(DPWSOCKX_DLL);
                if (dplayxSize != EXPECTED_DPLAYX_SIZE || dpwsockxSize != EXPECTED_DPWSOCKX_SIZE) {
                    log.warn("DirectPlay DLLs found but unexpected sizes: dplayx={}, dpwsockx={}", dplayxSize, dpwsockxSize);
                }
            } catch (Exception e) {
                log.warn("Failed to check DLL sizes: {}", e.getMessage());
            }

            // Also check via DISM if feature is enabled
            var featureState = checkFeatureState();
            if (featureState == FeatureState.ENABLED) {
                log.info("DirectPlay is enabled and functional");
                return new DirectPlayStatus(true, true, "DirectPlay is enabled");
            } else if (featureState == FeatureState.DISABLED) {
                log.info("DirectPlay DLLs present but feature reports disabled");
                return new DirectPlayStatus(true, false, "DirectPlay feature is disabled. DLLs present but may not function correctly.");
            } else {
                log.info("DirectPlay DLLs present, feature state unknown (assuming functional)");
                return new DirectPlayStatus(true, true, "DirectPlay DLLs found");
            }
        }

        log.info("DirectPlay DLLs not found — feature not enabled");
        return new DirectPlayStatus(false, false, "DirectPlay is not enabled in Windows");
    }

    /**
     * DirectPlay for one game folder: PGN's dplayx.dll in age2_x1/ (or the folder itself)
     * replaces Windows DirectPlay; without it the answer of {@link #detect()}.
     */
    public DirectPlayStatus detect(Path gameDir) {
        // The age2_x1 subfolder is checked before the folder itself; the first regular file found
        // ends the search, otherwise the system-wide check decides.
        for (Path dll : List.of(gameDir.resolve("age2_x1").resolve("dplayx.dll"), gameDir.resolve("dplayx.dll"))) {
            if (Files.isRegularFile(dll)) {
                log.info("PGN dplayx.dll found at {}", dll);
                return new DirectPlayStatus(true, true, "PGN DirectPlay (dplayx.dll) in the game folder");
            }
        }
        return detect();
    }

    public EnableResult enableDirectPlay() {
        log.info("Attempting to enable DirectPlay via DISM...");
        try {
            // /norestart keeps DISM from restarting Windows after enabling; stderr is merged into
            // stdout so one reader sees all output.
            var process = new ProcessBuilder("cmd", "/c",
                "dism /online /enable-feature /featurename:DirectPlay /norestart")
                .redirectErrorStream(true)
                .start();

            var output = new StringBuilder();
            // The output is drained fully before waitFor so the child cannot stall on a full pipe;
            // it is kept only for the error log.
            try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }

            int exitCode = process.waitFor();

            if (exitCode == 0) {
                log.info("DirectPlay enabled successfully");
                return new EnableResult(true, "DirectPlay has been enabled successfully");
            } else if (exitCode == 740) {
                // This exit code is handled as the case where DISM was not run elevated, and the
                // message repeats the manual steps the dialog also shows.
                log.warn("DISM requires administrator privileges");
                return new EnableResult(false,
                    "Administrator privileges required. Please run PGN Client as Administrator, " +
                    "or enable DirectPlay manually:\n\n" +
                    "1. Open Control Panel\n" +
                    "2. Programs → Turn Windows features on or off\n" +
                    "3. Expand 'Legacy Components'\n" +
                    "4. Check 'DirectPlay'\n" +
                    "5. Click OK and wait for installation");
            } else {
                // Any other nonzero code logs DISM's full output alongside the code; the user sees
                // only the code.
                log.error("DISM failed with exit code {}: {}", exitCode, output);
                return new EnableResult(false, "Failed to enable DirectPlay (error " + exitCode + ")");
            }
        } catch (Exception e) {
            log.error("Failed to run DISM: {}", e.getMessage());
            return new EnableResult(false, "Failed to run DISM: " + e.getMessage());
        }
    }

    /**
     * Scans DISM output for a state line labelled in English or Spanish and returns at the first
     * one that names enabled or disabled, testing the enabled words first. Output in another
     * language, a failed launch or no state line gives UNKNOWN, which detect treats as functional.
     */
    private FeatureState checkFeatureState() {
        try {
            var process = new ProcessBuilder("cmd", "/c",
                "dism /online /get-featureinfo /featurename:DirectPlay")
                .redirectErrorStream(true)
                .start();

            try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("State :") || line.contains("Estado :")) {
                        if (line.contains("Enabled") || line.contains("Habilitado")) {
                            return FeatureState.ENABLED;
                        }
                        if (line.contains("Disabled") || line.contains("Deshabilitado")) {
                            return FeatureState.DISABLED;
                        }
                    }
                }
            }
            // Reached only when no state line decided the result, after the child's output has
            // ended.
            process.waitFor();
        } catch (Exception e) {
            log.debug("DISM feature check failed: {}", e.getMessage());
        }
        return FeatureState.UNKNOWN;
    }

    private enum FeatureState {
        ENABLED, DISABLED, UNKNOWN
    }

    /**
     * dllsPresent reflects the file or game-folder check; functional is what the dialog uses to
     * pick its buttons and indicator colour.
     */
    public record DirectPlayStatus(boolean dllsPresent, boolean functional, String message) {}

    public record EnableResult(boolean success, String message) {}
}
