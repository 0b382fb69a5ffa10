/*
 * Computes a GameHealth for one game by looking up its registered install, running detection and
 * registration once if none is found, and then building an ordered checklist of CheckItems. Every
 * game gets the writability and required-files checks; only the "aoe2" id adds six more AoE2
 * checks. The status depends only on the non-"writable" items, and checkAsync wraps check so that
 * any exception becomes an ERROR snapshot instead of a failed future. The registry is the only
 * state it shares, and check can write to it through detectAndRegister.
 */
package info.galvofen.pgn.client.games.health;

import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.launcher.GameInstallation;
import info.galvofen.pgn.client.games.launcher.GameRegistry;
import info.galvofen.pgn.client.games.patcher.Base10cInstaller;
import info.galvofen.pgn.client.games.patcher.DirectPlayDetector;
import info.galvofen.pgn.client.games.patcher.ElevationCheck;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes {@link GameHealth} snapshots for installed games.
 *
 * {@link #checkAsync} runs the check on a background thread via
 * CompletableFuture.supplyAsync, so it never blocks the FX thread.
 *
 * The check reports "what's missing vs. the game's requiredFiles" plus,
 * for AoE2, the state of the PGN patches.
 */
public class GameHealthChecker {

    private static final Logger log = LoggerFactory.getLogger(GameHealthChecker.class);

    /**
     * Read for installations and written by detectAndRegister inside check, so a check can
     * register an install as a side effect.
     */
    private final GameRegistry registry;

    public GameHealthChecker(GameRegistry registry) {
        this.registry = registry;
    }

    /**
     * Asynchronously compute installation health. Never throws; a failed
     * check yields {@link GameHealth#error}.
     */
    public CompletableFuture<GameHealth> checkAsync(GameDefinition game) {
        // supplyAsync with no executor runs on the common ForkJoinPool. Because the catch returns
        // a value, callers always get a GameHealth and never an exceptionally completed future.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return check(game);
            } catch (Exception e) {
                log.warn("Health check for {} failed: {}", game.id(), e.toString());
                // getMessage() can be null, in which case the ERROR snapshot carries a null
                // message.
                return GameHealth.error(game.id(), e.getMessage());
            }
        });
    }

    /** Synchronous variant, called from checkAsync on a background thread. */
    public GameHealth check(GameDefinition game) {
        log.info("Health check starting: {}", game.id());

        // Looked up again after detectAndRegister because detection fills the registry rather than
        // returning the install. If the second lookup is still empty, the game counts as not
        // installed.
        Optional<GameInstallation> install = registry.getInstallation(game.id());
        if (install.isEmpty()) {
            // Fall through to detection — we may not have registered this install yet.
            registry.detectAndRegister(game);
            install = registry.getInstallation(game.id());
        }
        if (install.isEmpty()) {
            log.info("Health[{}] = NOT_INSTALLED", game.id());
            return GameHealth.notInstalled(game.id());
        }

        // Items are appended in a fixed order, and that order is the row order the checklist is
        // shown in.
        Path gameDir = Path.of(install.get().getPath());
        log.info("Health[{}] checking install at {}", game.id(), gameDir);
        ArrayList<GameHealth.CheckItem> checklist = new ArrayList<>();

        // 1. Writable?
        checklist.add(checkElevation(gameDir));

        // 2. Required base files present?
        checklist.add(checkBaseFiles(game, gameDir));

        // 3. AoE2-specific: patched exe + UserPatch + pgn_config + dplayx ready?
        if ("aoe2".equals(game.id())) {
            checklist.add(check10c(gameDir));
            checklist.add(checkPatchedExe(gameDir));
            checklist.add(checkUserPatch(gameDir));
            checklist.add(checkPgnConfig(gameDir));
            checklist.add(checkDplayx(gameDir));
            checklist.add(checkDirectPlay(gameDir));
        }

        // allOk implies allExceptWritable, so in practice only the non-writable items decide the
        // status. For example, if "writable" fails and every other item passes, the status is
        // READY; if "base" fails, it is NEEDS_SETUP. A non-aoe2 game has just these two items.
        boolean allOk = checklist.stream().allMatch(GameHealth.CheckItem::ok);
        // A failing writable check alone does not make the game NEEDS_SETUP.
        boolean allExceptWritable = checklist.stream()
                .filter(c -> !"writable".equals(c.id()))
                .allMatch(GameHealth.CheckItem::ok);

        GameHealth.Status status =
                (allOk || allExceptWritable) ? GameHealth.Status.READY : GameHealth.Status.NEEDS_SETUP;

        for (GameHealth.CheckItem item : checklist) {
            log.info("  [{}] {} = {} {}", game.id(), item.id(), item.ok() ? "OK" : "FAIL",
                    item.detail() != null ? "(" + item.detail() + ")" : "");
        }
        log.info("Health[{}] = {}", game.id(), status);

        // message stays null for READY and NEEDS_SETUP results; only the failure factories set
        // one.
        return new GameHealth(game.id(), status, gameDir.toString(), checklist, null);
    }

    private GameHealth.CheckItem checkElevation(Path gameDir) {
        boolean blocked = ElevationCheck.cannotWriteTo(gameDir);
        return new GameHealth.CheckItem(
                "writable",
                "Game folder is writable",
                !blocked,
                blocked ? "Needs administrator or a user-writable install path" : null);
    }

    /**
     * Returns on the first missing file, so the detail names only that file even if several are
     * absent. Paths are written with "/" and converted to the platform separator. An empty
     * requiredFiles list passes.
     */
    private GameHealth.CheckItem checkBaseFiles(GameDefinition game, Path gameDir) {
        for (String f : game.requiredFiles()) {
            Path path = gameDir.resolve(f.replace("/", File.separator));
            if (!Files.exists(path)) {
                return new GameHealth.CheckItem("base", "Base game files present", false,
                        "Missing: " + f);
            }
        }
        return new GameHealth.CheckItem("base", "Base game files present", true, null);
    }

    /**
     * A new Base10cInstaller is created on each call, and its isAlreadyPatched result decides this
     * item alone.
     */
    private GameHealth.CheckItem check10c(Path gameDir) {
        boolean patched = new Base10cInstaller().isAlreadyPatched(gameDir);
        return new GameHealth.CheckItem("10c", "Microsoft 1.0c patch applied", patched,
                patched ? null : "Patched age2_x1.exe (>3 MB) will be installed");
    }

    /**
     * Passes as long as PGN/AOC/age2_x1.exe exists as a regular file; its contents are not
     * inspected.
     */
    private GameHealth.CheckItem checkPatchedExe(Path gameDir) {
        Path exe = gameDir.resolve("PGN").resolve("AOC").resolve("age2_x1.exe");
        boolean ok = Files.isRegularFile(exe);
        return new GameHealth.CheckItem(
                "pgn-package",
                "PGN mod package extracted",
                ok,
                ok ? null : "Mod package (.pgn) will be downloaded and extracted");
    }

    /**
     * Files.exists accepts any entry at this path, including a directory.
     */
    private GameHealth.CheckItem checkPgnConfig(Path gameDir) {
        Path cfg = gameDir.resolve("age2_x1").resolve("pgn_config.txt");
        boolean ok = Files.exists(cfg);
        return new GameHealth.CheckItem(
                "pgn-config",
                "PGN runtime config generated",
                ok,
                ok ? null : "pgn_config.txt will be written");
    }

    /**
     * Compares only file sizes, not contents. If both exes are 2,000,000 bytes the item passes; if
     * they are 2,000,000 and 1,900,000 bytes it fails. If either exe is missing, the item fails
     * before any size is read.
     */
    private GameHealth.CheckItem checkUserPatch(Path gameDir) {
        Path active = gameDir.resolve("age2_x1").resolve("age2_x1.exe");
        Path pgnExe = gameDir.resolve("PGN").resolve("AOC").resolve("age2_x1.exe");
        try {
            // If either exe is missing, the UserPatch cannot be in place yet.
            if (!Files.isRegularFile(active) || !Files.isRegularFile(pgnExe)) {
                return new GameHealth.CheckItem(
                        "userpatch",
                        "UserPatch applied",
                        false,
                        "PGN's UserPatch exe will be copied to age2_x1/");
            }
            long activeSize = Files.size(active);
            long pgnSize = Files.size(pgnExe);
            // If sizes agree, assume UserPatch already applied.
            boolean ok = activeSize == pgnSize;
            return new GameHealth.CheckItem(
                    "userpatch",
                    "UserPatch applied",
                    ok,
                    ok ? null : "PGN's UserPatch exe will replace the current age2_x1.exe");
        } catch (IOException e) {
            // An IOException from Files.size becomes a failed item rather than propagating, so the
            // remaining checks still run.
            return new GameHealth.CheckItem("userpatch", "UserPatch applied", false,
                    "Could not verify: " + e.getMessage());
        }
    }

    /**
     * Passes only if dplayx.dll sits in the age2_x1 folder itself; a copy elsewhere in the install
     * is not looked for.
     */
    private GameHealth.CheckItem checkDplayx(Path gameDir) {
        Path dplayx = gameDir.resolve("age2_x1").resolve("dplayx.dll");
        boolean ok = Files.exists(dplayx);
        return new GameHealth.CheckItem(
                "dplayx",
                "PGN DirectPlay stub present",
                ok,
                ok ? null : "dplayx.dll will be copied (removes Windows DirectPlay dependency)");
    }

    /**
     * The detector's functional flag alone decides the result, and its message is shown only when
     * that flag is false.
     */
    private GameHealth.CheckItem checkDirectPlay(Path gameDir) {
        // Synchronous variant; runs on background thread
        DirectPlayDetector detector = new DirectPlayDetector();
        var status = detector.detect(gameDir);
        return new GameHealth.CheckItem(
                "directplay",
                "DirectPlay ready",
                status.functional(),
                status.functional() ? null : status.message());
    }
}
