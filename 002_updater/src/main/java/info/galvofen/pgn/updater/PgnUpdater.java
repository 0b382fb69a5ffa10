package info.galvofen.pgn.updater;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Standalone update helper that runs as a separate process to perform
 * the jpackage directory swap while PGN Browser is not running.
 *
 * <p>This helper waits for the running app to exit, then swaps the
 * directories and re-launches the new version.</p>
 *
 * <h3>Usage</h3>
 * <pre>
 *   pgn-updater &lt;pid&gt; &lt;app-dir&gt; &lt;staging-dir&gt; &lt;exe-name&gt;
 * </pre>
 * <ul>
 *   <li><b>pid</b> — PID of the running PGN Browser</li>
 *   <li><b>app-dir</b> — Full path to the current installation directory</li>
 *   <li><b>staging-dir</b> — Full path to the extracted update contents</li>
 *   <li><b>exe-name</b> — Name of the executable inside the app directory</li>
 * </ul>
 *
 * <h3>What it does</h3>
 * <ol>
 *   <li>Waits for the given PID to exit (with timeout, then force kills)</li>
 *   <li>Renames {@code app-dir} → {@code app-dir.bak}</li>
 *   <li>Renames {@code staging-dir} → {@code app-dir} (atomic move where possible)</li>
 *   <li>Launches {@code app-dir/<exe-name>}</li>
 *   <li>If anything fails, logs the error and rolls back</li>
 * </ol>
 *
 * <p>This class uses only {@code java.base}.</p>
 */
public class PgnUpdater {

    /** Maximum time to wait for the main process to exit. */
    private static final int MAX_WAIT_SECONDS = 30;

    /** Poll interval while waiting for the process to exit. */
    private static final int POLL_INTERVAL_MS = 500;

    /**
     * Kept static so the catch block in main and rollback can reach them after a failure.
     */
    private static Path logFile;
    private static Path backupDir;

    public static void main(String[] args) {
        try {
            if (args.length < 4) {
                System.err.println("Usage: pgn-updater <pid> <app-dir> <staging-dir> <exe-name>");
                System.exit(1);
            }

            long pid = Long.parseLong(args[0]);
            Path appDir = Path.of(args[1]);
            Path stagingDir = Path.of(args[2]);
            String exeName = args[3];

            // Log file in the parent of appDir
            logFile = appDir.getParent().resolve("pgn-updater.log");
            // logFile is assigned just above, so from here on lines also reach the file. Earlier
            // output, including a failed PID parse, goes only to stdout.
            log("PGN Updater started");
            log("  PID to wait for: %d", pid);
            log("  App dir:     %s", appDir);
            log("  Staging dir: %s", stagingDir);
            log("  Exe name:    %s", exeName);

            waitForProcessExit(pid);
            performUpdate(appDir, stagingDir);
            relaunch(appDir, exeName);

            log("Update complete — exiting updater");

        } catch (Exception e) {
            log("FATAL: %s", stackTrace(e));
            showError("Update failed: " + e.getMessage());
            rollback();
            System.exit(2);
        }
    }

    /**
     * Wait for the given PID to exit. Times out after {@link #MAX_WAIT_SECONDS}
     * and then force kills the process.
     */
    private static void waitForProcessExit(long pid) throws InterruptedException {
        log("Waiting for PID %d to exit...", pid);
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        // An empty handle means no process has this PID, so the swap can start immediately.
        if (handle.isEmpty()) {
            log("PID %d already gone", pid);
            return;
        }

        int elapsed = 0;
        // Only sleep time is counted toward the limit: 30 × 1000 / 500 gives at most 60 polls.
        while (handle.get().isAlive() && elapsed < MAX_WAIT_SECONDS * 1000) {
            Thread.sleep(POLL_INTERVAL_MS);
            elapsed += POLL_INTERVAL_MS;
        }

        if (handle.get().isAlive()) {
            log("PID %d still alive after %ds — force killing", pid, MAX_WAIT_SECONDS);
            handle.get().destroyForcibly();
            // Brief pause after the forced kill
            Thread.sleep(2000);
        }
        log("PID %d exited", pid);
    }

    /**
     * Perform the directory swap: current → .bak, staging → current.
     * Any previous .bak is removed first.
     */
    private static void performUpdate(Path appDir, Path stagingDir) throws IOException {
        // This is checked before anything is moved, so a missing staging directory leaves the
        // current installation intact.
        if (!Files.isDirectory(stagingDir)) {
            throw new IOException("Staging directory does not exist: " + stagingDir);
        }

        // Step 1: Back up current installation
        Path backup = appDir.resolveSibling(appDir.getFileName() + ".bak");
        // Any previous backup is cleared so the rename below targets a path that does not exist.
        // backupDir is set only after that, so rollback never restores a half-deleted old backup.
        if (Files.exists(backup)) {
            log("Removing previous backup: %s", backup);
            deleteRecursive(backup);
        }

        log("Backing up %s → %s", appDir, backup);
        backupDir = backup;
        moveDirectory(appDir, backupDir);

        // Step 2: Move staging → current
        log("Moving staging %s → %s", stagingDir, appDir);
        moveDirectory(stagingDir, appDir);

        log("File swap complete");
    }

    /**
     * Launch the updated application.
     */
    private static void relaunch(Path appDir, String exeName) throws IOException {
        Path exe = appDir.resolve(exeName);
        if (!Files.isRegularFile(exe)) {
            throw new IOException("Executable not found after update: " + exe);
        }

        log("Launching: %s", exe);
        // The new process is started but not waited for. The updater exits right after this call.
        new ProcessBuilder(exe.toString())
                .directory(appDir.toFile())
                .start();
    }

    /**
     * Roll back a failed update by restoring the .bak directory.
     */
    private static void rollback() {
        // backupDir is set only once performUpdate reaches the backup step. A failure before that,
        // such as a bad PID or a missing staging directory, leaves the installation untouched and
        // makes this a no-op.
        if (backupDir != null && Files.isDirectory(backupDir)) {
            try {
                // Derives the install path from the backup name by dropping the ".bak" that
                // performUpdate appended, so "PGN Browser.bak" becomes "PGN Browser" and
                // "pgn.bakery.bak" becomes "pgn.bakery". It is a sibling of the backup.
                String backupName = backupDir.getFileName().toString();
                Path appDir = backupDir.resolveSibling(backupName.substring(0, backupName.length() - ".bak".length()));
                if (Files.exists(appDir)) {
                    // Remove the failed update
                    log("Rollback: removing failed update at %s", appDir);
                    deleteRecursive(appDir);
                }
                log("Rollback: restoring backup %s → %s", backupDir, appDir);
                moveDirectory(backupDir, appDir);
                log("Rollback complete");
            } catch (IOException e) {
                log("Rollback FAILED: %s", e.getMessage());
            }
        }
    }

    /**
     * Move a directory. Tries atomic rename first (same volume), falls back
     * to recursive copy + delete.
     */
    private static void moveDirectory(Path src, Path dest) throws IOException {
        try {
            // Across volumes an atomic move is not possible and throws an IOException, which sends
            // the move to the fallback below.
            Files.move(src, dest, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Fallback: recursive copy + delete (e.g., cross-volume)
            log("Atomic move failed, falling back to copy: %s", e.getMessage());
            // The copy finishes before the source is deleted, so a failed copy still leaves the
            // source in place. Copy errors arrive as RuntimeException, not IOException; the partial
            // copy is removed then, so only the intact source stands and rollback leaves it alone.
            try {
                copyRecursive(src, dest);
            } catch (RuntimeException copyFailed) {
                deleteRecursive(dest);
                throw copyFailed;
            }
            deleteRecursive(src);
        }
    }

    private static void copyRecursive(Path src, Path dest) throws IOException {
        try (Stream<Path> stream = Files.walk(src)) {
            stream.forEach(source -> {
                try {
                    Path target = dest.resolve(src.relativize(source));
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(target);
                    } else {
                        Files.createDirectories(target.getParent());
                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException ex) {
                    throw new RuntimeException("Copy failed: " + source, ex);
                }
            });
        }
    }

    private static void deleteRecursive(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> stream = Files.walk(dir)) {
            // In reverse order a path sorts after everything inside it, so files and
            // subdirectories are deleted before their parent. The first failure stops the delete
            // and is thrown, so no step goes on over leftover entries.
            stream.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try { Files.delete(p); } catch (IOException e) { throw new UncheckedIOException(e); }
                    });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * Write a timestamped log line to both stdout and the log file.
     */
    private static void log(String format, Object... args) {
        String msg = "[%s] %s".formatted(
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")),
                args.length > 0 ? format.formatted(args) : format);
        System.out.println(msg);
        if (logFile != null) {
            try {
                // The file is reopened in append mode for every line, so each line is written out
                // before the next step runs.
                Files.writeString(logFile, msg + System.lineSeparator(),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (IOException ignored) { }
        }
    }

    /**
     * Report an error to the user; currently it is only written to the log.
     */
    private static void showError(String message) {
        log("ERROR shown to user: %s", message);
    }

    private static String stackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
