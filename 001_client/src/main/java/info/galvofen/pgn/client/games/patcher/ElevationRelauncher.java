package info.galvofen.pgn.client.games.patcher;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts this same program again with administrator rights (Windows UAC prompt).
 */
public final class ElevationRelauncher {

    private static final Logger log = LoggerFactory.getLogger(ElevationRelauncher.class);

    private ElevationRelauncher() {}

    /**
     * On Windows runs the current command and arguments through PowerShell
     * {@code Start-Process ... -Verb RunAs}.
     *
     * @return true once the elevated instance was started; false elsewhere or on failure
     */
    public static boolean relaunchElevated() {
        if (!System.getProperty("os.name").toLowerCase().contains("win")) {
            log.info("Relaunch as administrator is only available on Windows");
            return false;
        }
        ProcessHandle.Info info = ProcessHandle.current().info();
        Optional<String> command = info.command();
        if (command.isEmpty()) {
            log.warn("Cannot relaunch elevated: current command unknown");
            return false;
        }
        // Single quotes are doubled to keep the values inside PowerShell string literals;
        // each argument is double-quoted for the new process's command line.
        String script = "Start-Process -FilePath '" + command.get().replace("'", "''") + "'";
        String[] args = info.arguments().orElse(new String[0]);
        if (args.length > 0) {
            script += " -ArgumentList " + Arrays.stream(args)
                    .map(a -> "'\"" + a.replace("'", "''") + "\"'")
                    .collect(Collectors.joining(","));
        }
        script += " -Verb RunAs";
        try {
            // -EncodedCommand keeps the quotes intact on the powershell command line
            Process process = new ProcessBuilder("powershell", "-EncodedCommand",
                    Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE)))
                    .redirectErrorStream(true)
                    .start();
            process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            int exitCode = process.waitFor();
            log.info("Elevated relaunch of {} exited with {}", command.get(), exitCode);
            return exitCode == 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            log.warn("Elevated relaunch failed: {}", e.getMessage());
            return false;
        }
    }
}
