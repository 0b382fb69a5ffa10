package info.galvofen.pgn.client.games.launcher;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches game executables as child processes.
 * Tracks playtime via PlaytimeTracker.
 */
public class GameLauncher {

    private static final Logger log = LoggerFactory.getLogger(GameLauncher.class);

    private final PlaytimeTracker playtimeTracker = new PlaytimeTracker();
    private volatile Process currentProcess;

    /**
     * Launch the game. Runs async — returns immediately.
     * Playtime tracking begins just before the process is started.
     * Tracking ends when process exits.
     *
     * @return CompletableFuture that completes when the game process exits
     */
    public CompletableFuture<LaunchResult> launch(GameDefinition def, Path installPath) {
        // supplyAsync without an executor runs on the common ForkJoinPool, and waitFor holds that
        // thread for the whole run.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Path exePath = installPath.resolve(def.executable());
                // Checked before tracking starts, so a missing executable records no session.
                if (!exePath.toFile().exists()) {
                    return LaunchResult.error("Executable not found: " + exePath);
                }

                log.info("Launching {} from {}", def.name(), installPath);

                // Build process
                ProcessBuilder pb;
                String os = System.getProperty("os.name").toLowerCase();
                if (os.contains("win")) {
                    // start treats its first quoted argument as the window title, so the empty ""
                    // keeps the exe path from being taken as the title. /D sets the working
                    // directory. /WAIT keeps cmd running until the game exits and passes on its
                    // exit code, so waitFor, isGameRunning and killGame follow the game.
                    pb = new ProcessBuilder("cmd", "/c", "start", "/WAIT", "/D", installPath.toString(), "", exePath.toString());
                } else {
                    pb = new ProcessBuilder(exePath.toString());
                    pb.directory(installPath.toFile());
                }
                // Child output goes to this process's console, so no pipe fills up and blocks the
                // game.
                pb.inheritIO();

                // Start playtime tracking
                playtimeTracker.startSession(def.id());

                // Launch
                currentProcess = pb.start();
                log.info("Game process started (PID: {})", currentProcess.pid());

                // Wait for game to exit
                int exitCode = currentProcess.waitFor();

                // End tracking
                Duration sessionDuration = playtimeTracker.getCurrentSessionDuration();
                playtimeTracker.endSession();
                log.info("Game exited with code: {} | Session: {} | Total: {}",
                        exitCode,
                        PlaytimeTracker.formatDuration(sessionDuration),
                        playtimeTracker.getFormattedPlaytime(def.id()));

                currentProcess = null;
                return LaunchResult.success(exitCode);

            } catch (Exception e) {
                // endSession does nothing if no session is open. If pb.start() throws, the session
                // opened just before it is closed here and counts as one near-zero session.
                playtimeTracker.endSession();
                log.error("Failed to launch {}: {}", def.name(), e.getMessage());
                return LaunchResult.error("Launch failed: " + e.getMessage());
            }
        });
    }

    /**
     * Check if a game is currently running.
     */
    public boolean isGameRunning() {
        return currentProcess != null && currentProcess.isAlive();
    }

    /**
     * Force-kill the game process.
     */
    public void killGame() {
        // The session ends here. The endSession after waitFor returns in the launch thread then
        // does nothing, because activeGameId is already cleared. On Windows the game is a child
        // of the cmd process, so the children are killed too.
        if (currentProcess != null && currentProcess.isAlive()) {
            log.info("Killing game process (PID: {})", currentProcess.pid());
            currentProcess.descendants().forEach(ProcessHandle::destroyForcibly);
            currentProcess.destroyForcibly();
            playtimeTracker.endSession();
            currentProcess = null;
        }
    }

    public PlaytimeTracker getPlaytimeTracker() {
        return playtimeTracker;
    }

    public record LaunchResult(boolean success, int exitCode, String error) {
        public static LaunchResult success(int exitCode) {
            return new LaunchResult(true, exitCode, null);
        }
        public static LaunchResult error(String message) {
            // exitCode -1 marks a launch error, not a process exit code.
            return new LaunchResult(false, -1, message);
        }
    }
}
