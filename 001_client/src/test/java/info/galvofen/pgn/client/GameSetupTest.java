/*
 * Drives the running client through game setup: a registered but unpatched aoe2 folder gets a
 * warning badge, the lobby prompt opens the setup window, and accepting the download patches the
 * folder until every checklist row is ticked and the badge turns ready. The other tests cover
 * three cases: a setup that stops on an incomplete folder and then on a cancelled download, an rt3
 * room launch that stops at the DirectPlay dialog, and the detector's verdict with and without the
 * dll in the game folder. The tests share the user's PGN directory with the real client, so the
 * patch cache and the saved last room are reset or restored around every test.
 */
package info.galvofen.pgn.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.galvofen.pgn.client.games.health.GameHealth;
import info.galvofen.pgn.client.games.health.GameHealthChecker;
import info.galvofen.pgn.client.games.health.GameSetupDialog;
import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.launcher.GameRegistry;
import info.galvofen.pgn.client.games.patcher.AoE2PatchOrchestrator;
import info.galvofen.pgn.client.games.patcher.DirectPlayDetector;
import info.galvofen.pgn.client.games.patcher.DirectPlayDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 21-22: health badges and AoE2 setup (Fix now), DirectPlay check. */
class GameSetupTest extends ClientTestSupport {

    /**
     * Downloaded patch packages are stored here. The cache is wiped before and after each test, so
     * every run has to show the download dialog again.
     */
    private static final Path PATCH_CACHE = PGN_DIR.resolve("patches").resolve("aoe2");
    /**
     * The client rewrites this file when a room is created or joined, so its content is read
     * before each test and written back afterwards.
     */
    private static final Path LAST_ROOM = PGN_DIR.resolve("last-room.json");

    /**
     * Per-test folder that holds the fake game installs; JUnit deletes it after each test.
     */
    @TempDir
    Path temp;
    private Stage stage;
    /**
     * Content of the last-room file before the test, or null when there was none, so close()
     * deletes a file that only the test created.
     */
    private String lastRoom;

    @BeforeEach
    void freshCache() throws Exception {
        deleteTree(PATCH_CACHE);
        lastRoom = Files.exists(LAST_ROOM) ? Files.readString(LAST_ROOM) : null;
    }

    @AfterEach
    void close() throws Exception {
        // Closes any setup or game room windows left open, matched by title, but not the main
        // stage, which is closed on the next step.
        fxRun(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w != stage)
                .map(w -> (Stage) w).filter(s -> s.getTitle() != null
                        && (s.getTitle().startsWith("Set up") || s.getTitle().equals("PGN - Game Room")))
                .toList().forEach(Stage::close));
        if (stage != null) fxRun(stage::close);
        // Registrations are saved outside the process, so both games used here are removed to keep
        // later tests from seeing them.
        GameRegistry registry = new GameRegistry();
        registry.clear("aoe2");
        registry.clear("rt3");
        deleteTree(PATCH_CACHE);
        if (lastRoom != null) Files.writeString(LAST_ROOM, lastRoom);
        else Files.deleteIfExists(LAST_ROOM);
    }

    @Test
    void fixNowFromTheLobbySetsUpAoE2AndEveryRowTurnsGreen() throws Exception {
        // A complete folder, with graphics.drs, so the orchestrator gets past its installation
        // check.
        Path game = aoe2Folder(true);
        // A mod data file in the existing mods tree; setup copies it into the PGN mods folder, and
        // that copy is checked among the files below.
        write(game.resolve("Voobly Mods/AOC/Data Mods/WololoKingdoms/data.txt"));
        new GameRegistry().registerManual(GameDefinition.AOE2, game);

        stage = startClient();
        login(stage, "alice", "alice-pass", "alice");
        // Both games start short of ready: aoe2 is found but unpatched, and rt3 is not registered
        // in this test.
        waitUntil("badges", () -> games().containsAll(List.of("🟡 Age of Empires II", "🔴 Railroad Tycoon 3")));
        press(dialog("PGN can set up your games now"), "Fix now");

        Stage setup = window("Set up Age of Empires II");
        // Before setup runs, at least one checklist row is still open.
        assertTrue(icons(setup).contains("⬜"), icons(setup).toString());
        fire(setup, "Fix now");
        press(dialog("Download pgn-1.0-conquerors.pgn?"), "Download");
        waitUntil("setup done", () -> labels(setup).contains("Done — Age of Empires II is ready to play."));
        // The checklist has eight rows, and all of them end ticked.
        assertEquals(8, icons(setup).size());
        assertTrue(icons(setup).stream().allMatch("✅"::equals), icons(setup).toString());

        // The placeholder exe was a short text file, so a size above 3 MiB shows it was replaced,
        // with the old file kept as .original.
        assertTrue(Files.size(game.resolve("age2_x1/age2_x1.exe")) > 3 * 1024 * 1024);
        for (String f : List.of("age2_x1/age2_x1.exe.original", "age2_x1/wsock32.dll", "age2_x1/dplayx.dll",
                "age2_x1/pgn_config.txt", "PGN/AOC/Patches/v1.5 RC/userpatch.dll",
                "PGN/AOC/Data Mods/WololoKingdoms/data.txt")) {
            assertTrue(Files.exists(game.resolve(f)), f);
        }
        fire(setup, "Close");
        waitUntil("green badge", () -> games().contains("🟢 Age of Empires II"));
        GameHealth health = new GameHealthChecker(new GameRegistry()).check(GameDefinition.AOE2);
        assertEquals(GameHealth.Status.READY, health.status());

        // WololoKingdoms has its own patch folder, so its package is still offered after Conquerors
        CompletableFuture<Boolean> wk = CompletableFuture.supplyAsync(() -> {
            // prepare blocks on the download dialog, so it runs on a pool thread while this thread
            // answers the dialog; declining makes it return false within the 15 s wait.
            try {
                return new AoE2PatchOrchestrator().prepare(game, "wololokingdoms");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        press(dialog("Download pgn-2.0-wololokingdoms.pgn?"), "Cancel");
        assertFalse(wk.get(15, TimeUnit.SECONDS));
    }

    @Test
    void failedSetupOffersRetryAndLeavesTheGameNeedingSetup() throws Exception {
        // Without graphics.drs the folder counts as incomplete, so the health check reports
        // NEEDS_SETUP.
        Path game = aoe2Folder(false);
        new GameRegistry().registerManual(GameDefinition.AOE2, game);
        GameHealth before = new GameHealthChecker(new GameRegistry()).check(GameDefinition.AOE2);
        assertEquals(GameHealth.Status.NEEDS_SETUP, before.status());

        // Shown with no owner window and no client running; the future completes with whether
        // setup finished.
        CompletableFuture<Boolean> result = new GameSetupDialog(null, GameDefinition.AOE2, before).showAndWait();
        Stage setup = window("Set up Age of Empires II");
        fire(setup, "Fix now");
        // data/graphics.drs is missing: the orchestrator stops at once
        waitUntil("install error", () -> labels(setup).contains("ERROR: AoE2 installation incomplete")
                && buttons(setup).contains("Retry"));

        // Completing the folder lets Retry get past the installation check and on to the download
        // prompt.
        write(game.resolve("data/graphics.drs"));
        fire(setup, "Retry");
        press(dialog("Download pgn-1.0-conquerors.pgn?"), "Cancel");
        waitUntil("not finished", () -> labels(setup).contains("Setup did not finish. Check the client log for details.")
                && buttons(setup).contains("Retry"));
        // A cancelled download must leave nothing in the cache and the game still needing setup.
        assertFalse(Files.exists(PATCH_CACHE.resolve("pgn-1.0-conquerors.pgn")));
        assertEquals(GameHealth.Status.NEEDS_SETUP,
                new GameHealthChecker(new GameRegistry()).check(GameDefinition.AOE2).status());

        fire(setup, "Cancel");
        // Cancel on the setup window completes the future with false.
        assertFalse(result.get(10, TimeUnit.SECONDS));
    }

    @Test
    void launchingARailroadTycoonRoomReportsDirectPlayMissing() throws Exception {
        // A folder with the files the rt3 check needs, so its badge turns ready without any setup.
        Path game = temp.resolve("RT3");
        for (String f : List.of("RT3.exe", "Mss32.dll", "binkw32.dll", "Data/readme.txt")) write(game.resolve(f));
        new GameRegistry().registerManual(GameDefinition.RT3, game);
        // The nanoTime suffix keeps this room title apart from rooms that earlier runs left on the
        // shared server.
        String title = "DirectPlay check " + System.nanoTime();

        stage = startClient();
        login(stage, "bob", "bob-pass", "bob");
        waitUntil("rt3 ready", () -> games().contains("🟢 Railroad Tycoon 3"));
        click(stage, "#createRoomButton");
        DialogPane create = dialog("Create a new game room");
        // The create dialog's controls have no ids, so they are found by their prompt text.
        fxRun(() -> {
            ((TextField) create.lookupAll(".text-field").stream()
                    .filter(n -> "Room name".equals(((TextField) n).getPromptText())).findFirst().orElseThrow())
                    .setText(title);
            @SuppressWarnings("unchecked")
            ComboBox<String> gameCombo = (ComboBox<String>) create.lookupAll(".combo-box").stream()
                    .filter(n -> "Select a game...".equals(((ComboBox<?>) n).getPromptText())).findFirst().orElseThrow();
            gameCombo.setValue("Railroad Tycoon 3");
        });
        press(create, "Create");

        Stage room = window("PGN - Game Room");
        // The host has to mark ready before Start is enabled.
        waitUntil("ready enabled", () -> !room.getScene().lookup("#readyButton").isDisabled());
        click(room, "#readyButton");
        waitUntil("start enabled", () -> !room.getScene().lookup("#startButton").isDisabled());
        click(room, "#startButton");

        // After the 7 s countdown the launch checks DirectPlay, which only Windows has
        DialogPane dp = dialog("DirectPlay is needed for this game");
        assertTrue(fx(() -> dp.lookupAll(".label").stream()
                .anyMatch(n -> "DirectPlay is not enabled in Windows".equals(((Label) n).getText()))));
        // Choosing the manual path abandons the launch and writes a note to the room chat.
        press(dp, "I'll do it manually");
        waitUntil("manual note", () -> ((TextArea) room.getScene().lookup("#chatArea")).getText()
                .contains("Please enable DirectPlay manually and try again"));

        // The abandoned launch lets the host start again, which checks DirectPlay once more
        waitUntil("start enabled again", () -> !room.getScene().lookup("#startButton").isDisabled());
        click(room, "#startButton");
        press(dialog("DirectPlay is needed for this game"), "Cancel");
    }

    @Test
    void directPlayIsReadyOnlyWithPgnsDllInTheGameFolder() throws Exception {
        // temp holds no dll yet, so detection fails and enabling is refused on this machine.
        DirectPlayDetector detector = new DirectPlayDetector();
        var missing = detector.detect(temp);
        assertFalse(missing.functional());
        assertEquals("DirectPlay is not enabled in Windows", missing.message());
        assertFalse(detector.enableDirectPlay().success());
        assertTrue(DirectPlayDetector.requiresDirectPlay("rt3"));

        // A dplayx.dll under age2_x1 in the game folder is enough for the detector to report
        // DirectPlay as working.
        write(temp.resolve("age2_x1/dplayx.dll"));
        var present = detector.detect(temp);
        assertTrue(present.functional(), present.message());

        // With DirectPlay working the dialog only offers OK
        DirectPlayDialog dialog = fx(() -> new DirectPlayDialog(null, present));
        assertEquals(List.of("OK"), fx(() -> dialog.getDialogPane().getButtonTypes().stream()
                .map(b -> b.getText()).toList()));
    }

    // ---- helpers ----

    /** An AoE2 folder with a pre-1.0c exe; graphics.drs left out when not complete. */
    private Path aoe2Folder(boolean complete) throws Exception {
        // Every call uses the same temp path, so a test builds at most one such folder.
        Path game = temp.resolve("AoE2");
        write(game.resolve("age2_x1/age2_x1.exe"));
        write(game.resolve("language_x1_p1.dll"));
        if (complete) write(game.resolve("data/graphics.drs"));
        return game;
    }

    private static void write(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        // The files hold small text named after the file. Tests check only that they exist, except
        // for the exe, whose size proves it was replaced.
        Files.writeString(file, "test file " + file.getFileName());
    }

    /**
     * Reverse path order puts children ahead of their parents, so folders are empty by the time
     * they are deleted; the result of each delete is ignored.
     */
    private static void deleteTree(Path dir) throws Exception {
        if (!Files.exists(dir)) return;
        try (var paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> games() {
        // The lobby's game list; each entry is a game name prefixed by its status badge.
        return ((ListView<String>) stage.getScene().lookup("#gameList")).getItems();
    }

    private static Stage window(String title) {
        // Returns null until a showing stage with exactly this title exists, and then returns that
        // stage.
        return waitFor("window " + title, () -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && s.isShowing() && title.equals(s.getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null));
    }

    private static List<String> labels(Stage s) {
        return fx(() -> s.getScene().getRoot().lookupAll(".label").stream().map(n -> ((Label) n).getText()).toList());
    }

    private static List<String> buttons(Stage s) {
        return fx(() -> s.getScene().getRoot().lookupAll(".button").stream().map(n -> ((Button) n).getText()).toList());
    }

    private static List<String> icons(Stage s) {
        // The status icon of each checklist row in the setup window's table, in table order.
        return fx(() -> ((TableView<?>) s.getScene().lookup(".table-view")).getItems().stream()
                .map(r -> ((GameSetupDialog.ChecklistRow) r).iconProperty().get()).toList());
    }

    /** Fires the window's button with the given text, later, since it may open a modal dialog. */
    private static void fire(Stage s, String text) {
        // Only an enabled button with exactly this text matches, so asking for a button that is
        // still disabled makes the lookup throw.
        Button button = fx(() -> s.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> text.equals(b.getText()) && !b.isDisabled()).findFirst().orElseThrow());
        later(button::fire);
    }
}
