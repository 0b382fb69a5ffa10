/*
 * Starts PgnUpdater's main class in a child JVM on the same Java executable and class path, then
 * checks its exit code, output, files and log. Arguments follow the order pid, app folder, staging
 * folder, executable name. Each test gets a fresh temporary folder, and the log and the app.bak
 * backup are expected beside the app folder.
 */
package info.galvofen.pgn.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the updater as its own process, as the client starts it. */
class PgnUpdaterTest {

    @TempDir
    Path dir;

    private Process run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
                "-cp", System.getProperty("java.class.path"), PgnUpdater.class.getName()));
        cmd.addAll(List.of(args));
        // Merges standard error into standard output, so the usage text can be read from one
        // stream.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // A child still running after 60 seconds fails the test here instead of blocking it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p;
    }

    private Path appWithFile(String name, String content) throws Exception {
        Path app = Files.createDirectories(dir.resolve("app"));
        Files.writeString(app.resolve(name), content);
        return app;
    }

    @Test
    void fewerThanFourArgumentsPrintsUsageAndExitsOne() throws Exception {
        Process p = run("1", "app");
        assertEquals(1, p.exitValue());
        assertTrue(new String(p.getInputStream().readAllBytes()).contains("Usage: pgn-updater"));
    }

    @Test
    void swapsStagingIntoAppDirAndStartsExecutable() throws Exception {
        Path app = appWithFile("old.txt", "old");
        Path staging = Files.createDirectories(dir.resolve("staging"));
        Path exe = staging.resolve("client.sh");
        Path marker = dir.resolve("started");
        Files.writeString(exe, "#!/bin/sh\ntouch '" + marker + "'\n");
        exe.toFile().setExecutable(true);
        // Passes the pid of a process that has already exited, as after the client has closed.
        Process gone = new ProcessBuilder("true").start();
        gone.waitFor();

        Process p = run(String.valueOf(gone.pid()), app.toString(), staging.toString(), "client.sh");

        assertEquals(0, p.exitValue());
        assertTrue(Files.exists(app.resolve("client.sh")));
        assertEquals("old", Files.readString(dir.resolve("app.bak/old.txt")));
        assertFalse(Files.exists(staging));
        // Polls up to 50 times at 100 ms, about 5 seconds, for the restarted script to leave its
        // marker.
        for (int i = 0; i < 50 && !Files.exists(marker); i++) Thread.sleep(100);
        assertTrue(Files.exists(marker), "relaunched executable did not run");
        assertTrue(Files.readString(dir.resolve("pgn-updater.log")).contains("Update complete"));
    }

    @Test
    void failureAfterSwapRestoresBackupToTheFolderItCameFrom() throws Exception {
        // ".bak" inside the name: the backup is pgn.bakery.bak
        Path app = Files.move(appWithFile("old.txt", "old"), dir.resolve("pgn.bakery"));
        Path staging = Files.createDirectories(dir.resolve("staging"));
        Files.writeString(staging.resolve("new.txt"), "new");

        // missing.exe is not in the staging folder, so starting it fails after the swap and the
        // updater must roll back.
        Process p = run("999999999", app.toString(), staging.toString(), "missing.exe");

        assertEquals(2, p.exitValue());
        assertEquals("old", Files.readString(app.resolve("old.txt")));
        assertFalse(Files.exists(app.resolve("new.txt")));
        // Dropping every ".bak" from "pgn.bakery.bak" would give "pgnery"; the backup must instead
        // return to pgn.bakery, with only the trailing suffix taken off.
        assertFalse(Files.exists(dir.resolve("pgnery")));
        assertTrue(Files.readString(dir.resolve("pgn-updater.log")).contains("Rollback complete"));
    }
}
