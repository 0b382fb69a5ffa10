/*
 * Tests the Options dialog against the user's real settings and alerts files under PGN_DIR. Before
 * each test both are loaded and their text is kept. After it, any open dialog is cancelled, the
 * client window is closed, two manual game registrations are cleared and the kept text is written
 * back. Controls are found by walking the scene graph from a tab's content, after tab() has
 * selected it and forced CSS and layout. Edits are checked by reloading the files after OK, Apply
 * or Cancel.
 */
package info.galvofen.pgn.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.launcher.GameDetector;
import info.galvofen.pgn.client.games.launcher.GameRegistry;
import info.galvofen.pgn.client.settings.AlertSettings;
import info.galvofen.pgn.client.settings.SettingsDialog;
import info.galvofen.pgn.client.settings.UserSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 25-27: the Options dialog, its Games tab and the network diagnostics. */
class SettingsTest extends ClientTestSupport {

    private static final Path SETTINGS = PGN_DIR.resolve("settings.json");
    private static final Path ALERTS = PGN_DIR.resolve("alerts.json");

    @TempDir
    Path temp;
    /**
     * Set only by tests that start the client; openFromLobby reuses it so one test logs in once.
     */
    private Stage stage;
    /**
     * The open dialog's pane, shared by the helpers and cleared up by restore().
     */
    private DialogPane options;
    private String savedSettings;
    private String savedAlerts;

    @BeforeEach
    void keepFiles() throws Exception {
        // Both settings classes are loaded before their files are read as text, which restore()
        // later writes back.
        UserSettings.load();
        AlertSettings.load();
        savedSettings = Files.readString(SETTINGS);
        savedAlerts = Files.readString(ALERTS);
    }

    @AfterEach
    void restore() throws Exception {
        // A dialog still showing after a failed test is cancelled, so it saves nothing and cannot
        // block later tests.
        if (options != null && fx(() -> !closed())) press(options, "Cancel");
        if (stage != null) fxRun(stage::close);
        // The Games tab test registers these two ids, and clearing them here runs even when that
        // test failed midway.
        GameRegistry registry = new GameRegistry();
        registry.clear("rt3");
        registry.clear("aoe1");
        Files.writeString(SETTINGS, savedSettings);
        Files.writeString(ALERTS, savedAlerts);
    }

    @Test
    void everyTabLoadsFromAndSavesToTheSettingsFilesOnOk() throws Exception {
        // Known values are written to both files first, so each tab's starting state proves the
        // dialog loads from them.
        UserSettings s = UserSettings.load();
        s.setFontSize(16);
        s.setLanguage("es");
        s.setAutoAwayEnabled(true);
        s.setAutoAwayMinutes(9);
        s.setShowEnterExitInLobby(false);
        s.setIgnoredUsers(new ArrayList<>(List.of("mallory", "trent")));
        s.setNatPort(28000);
        s.setTheme("PGN Ocean");
        s.save();
        AlertSettings a = AlertSettings.load();
        a.getEventAlerts().put("Nudge", new AlertSettings.AlertConfig(false, true, false));
        a.save();

        openFromLobby();
        fxRun(() -> {
            Node general = tab("General");
            assertEquals(16, spinner(general).getValue());
            // Combo boxes are told apart by an item they hold, and the stored code "es" is shown
            // by display name.
            assertEquals("Español", combo(general, "Español").getValue());
            spinner(general).getValueFactory().setValue(18);
            combo(general, "Español").setValue("Português");

            Node messenger = tab("Messenger");
            assertTrue(check(messenger, "Show me as \"Away\" when I'm inactive for").isSelected());
            assertEquals(9, spinner(messenger).getValue());
            spinner(messenger).getValueFactory().setValue(12);

            CheckBox lobbyJoins = check(tab("Lobby"), "Show enter and exit messages in lobby");
            assertFalse(lobbyJoins.isSelected());
            lobbyJoins.setSelected(true);

            // Columns are sound, popup and flash, so ticking the first box gives the
            // sound-and-popup mix asserted after saving.
            List<CheckBox> nudge = alertRow(tab("Alerts and Sounds"), "Nudge");
            assertEquals(List.of(false, true, false), nudge.stream().map(CheckBox::isSelected).toList());
            nudge.get(0).setSelected(true);

            Node ignore = tab("Ignore List");
            ListView<?> ignored = find(ignore, ListView.class, l -> true);
            assertEquals(List.of("mallory", "trent"), ignored.getItems());
            // Removing the first of two ignored users leaves only the second in the saved list.
            ignored.getSelectionModel().select(0);
            find(ignore, Button.class, b -> "Remove".equals(b.getText())).fire();

            Node nat = tab("NAT Traversal");
            assertEquals(28000, spinner(nat).getValue());
            spinner(nat).getValueFactory().setValue(29000);

            ComboBox<String> theme = combo(tab("Theme"), "PGN Ocean");
            assertEquals("PGN Ocean", theme.getValue());
            theme.setValue("PGN Midnight");
        });
        // OK saves every tab at once; each value is checked by reloading the files once the window
        // closes.
        press(options, "OK");
        waitUntil("dialog closed", this::closed);

        UserSettings saved = UserSettings.load();
        assertEquals(18, saved.getFontSize());
        // The saved code "pt" comes from choosing "Português" in the combo.
        assertEquals("pt", saved.getLanguage());
        assertEquals(12, saved.getAutoAwayMinutes());
        assertTrue(saved.isShowEnterExitInLobby());
        assertEquals(List.of("trent"), saved.getIgnoredUsers());
        assertEquals(29000, saved.getNatPort());
        assertEquals("PGN Midnight", saved.getTheme());
        AlertSettings.AlertConfig nudge = AlertSettings.load().getEventAlert("Nudge");
        assertTrue(nudge.isSound() && nudge.isPopup() && !nudge.isFlash());
    }

    @Test
    void applySavesAndKeepsTheDialogOpenWhileCancelSavesNothing() throws Exception {
        UserSettings settings = UserSettings.load();
        openDirectly(settings);
        fxRun(() -> spinner(tab("General")).getValueFactory().setValue(20));
        press(options, "Apply");
        // Apply writes to disk while the dialog stays open, which the next assertion checks.
        waitUntil("applied", () -> UserSettings.load().getFontSize() == 20);
        assertFalse(fx(this::closed));

        // Captured after Apply, so the comparison after Cancel covers only the edits that follow.
        String settingsFile = Files.readString(SETTINGS);
        String alertsFile = Files.readString(ALERTS);
        fxRun(() -> {
            spinner(tab("General")).getValueFactory().setValue(22);
            // Index 1 is the popup column of that event's row.
            alertRow(tab("Alerts and Sounds"), "Chat Message").get(1).setSelected(true);
        });
        press(options, "Cancel");
        waitUntil("dialog closed", this::closed);
        assertEquals(settingsFile, Files.readString(SETTINGS));
        assertEquals(alertsFile, Files.readString(ALERTS));
    }

    @Test
    void gamesTabShowsOkInvalidOrNotDetectedAndClearsOrReDetects() throws Exception {
        Path rt3 = temp.resolve("RT3");
        // One folder holds every file the detector checks for its game, while the other lacks the
        // Data folder its game needs.
        for (String f : List.of("RT3.exe", "Mss32.dll", "binkw32.dll", "Data/readme.txt")) write(rt3.resolve(f));
        Path aoe1 = temp.resolve("AoE");
        write(aoe1.resolve("empiresx.exe"));
        // Browse runs this check on the chosen folder before it registers it
        GameDetector detector = new GameDetector();
        // findMissingFile names the first missing entry, or is empty when the folder passes.
        assertEquals(Optional.empty(), detector.findMissingFile(GameDefinition.RT3, rt3));
        assertEquals(Optional.of("Data"), detector.findMissingFile(GameDefinition.AOE1, aoe1));

        stage = startClient();
        login(stage, "carol", "carol-pass", "carol");
        // Registered once the lobby's health scan is over, so it offers no setup prompt
        waitUntil("health scan", () -> lobbyGames().contains("🔴 Railroad Tycoon 3"));
        // Registered straight into the registry that the dialog's Games tab reads.
        GameRegistry registry = new GameRegistry();
        registry.registerManual(GameDefinition.RT3, rt3);
        registry.registerManual(GameDefinition.AOE1, aoe1);

        openFromLobby();
        Node games = fx(() -> tab(SettingsDialog.TAB_GAMES));
        // Each row reads "status path", and an undetected game has an empty path, hence the
        // trailing space.
        assertEquals("OK " + rt3, row(games, "rt3"));
        assertEquals("Invalid " + aoe1, row(games, "aoe1"));
        assertEquals("Not detected ", row(games, "aoe2"));

        // rowButton polls, because table cells and their buttons exist only once the table has
        // been laid out.
        Button clear = rowButton(games, "rt3", "Clear");
        fxRun(clear::fire);
        assertEquals("Not detected ", row(games, "rt3"));
        Button redetect = rowButton(games, "aoe1", "Re-detect");
        // Re-detecting the incomplete folder finds no valid install, so the row falls back to Not
        // detected.
        fxRun(redetect::fire);
        assertEquals("Not detected ", row(games, "aoe1"));
        press(options, "Cancel");
        // A new registry still sees both entries cleared after Cancel, so Clear and Re-detect
        // change the registry at once instead of waiting for OK.
        GameRegistry after = new GameRegistry();
        assertTrue(after.getInstallation("rt3").isEmpty() && after.getInstallation("aoe1").isEmpty());
    }

    @Test
    void networkDiagnosticsShowsNatTypePublicAddressAndRtt() {
        openFromLobby();
        Button run = fx(() -> find(tab("NAT Traversal"), Button.class, b -> "Run Network Diagnostics".equals(b.getText())));
        later(run::fire);
        // The result replaces the button's own text, so the wait ends once that text carries an
        // RTT figure.
        String result = waitFor("STUN result", () -> run.getText().contains("RTT") ? run.getText() : null);
        // The stand-in sees the client's own loopback address: no NAT in between
        assertTrue(result.matches("No NAT \\(Direct Connection\\) \\| Public: 127\\.0\\.0\\.1:\\d+ \\| RTT: \\d+ms"), result);
    }

    @Test
    void unreachableStunServerShowsTheFailure() {
        // The server address comes from this system property, which is put back in finally.
        String server = System.getProperty("pgn.stun.server");
        System.setProperty("pgn.stun.server", "127.0.0.2"); // nothing answers there
        try {
            openDirectly(UserSettings.load());
            Button run = fx(() -> find(tab("NAT Traversal"), Button.class, b -> "Run Network Diagnostics".equals(b.getText())));
            later(run::fire);
            // Also waits for the button to be enabled again, so the run has finished and not just
            // reported.
            waitUntil("STUN failure", () -> "Failed: UDP blocked or server unreachable".equals(run.getText())
                    && !run.isDisabled());
        } finally {
            System.setProperty("pgn.stun.server", server);
        }
    }

    // ---- helpers ----

    /** Logs in and clicks Settings in the lobby, as a user opens the Options dialog. */
    private void openFromLobby() {
        // The logged-in stage is reused if an earlier call in the same test created it.
        if (stage == null) {
            stage = startClient();
            login(stage, "carol", "carol-pass", "carol");
        }
        Button settings = fx(() -> find(stage.getScene().getRoot(), Button.class, b -> "Settings".equals(b.getText())));
        // The Settings button shows a modal dialog, so it is fired through later and the dialog is
        // then found by its title.
        later(settings::fire);
        options = dialog("Options");
    }

    private void openDirectly(UserSettings settings) {
        // showAndWait blocks until the dialog closes, so it is run through later and not waited
        // on.
        later(() -> new SettingsDialog(null, settings).showAndWait());
        options = dialog("Options");
    }

    private boolean closed() {
        // A pane with no scene, or a hidden window, counts as closed.
        return options.getScene() == null || !options.getScene().getWindow().isShowing();
    }

    @SuppressWarnings("unchecked")
    private List<String> lobbyGames() {
        return ((ListView<String>) stage.getScene().lookup("#gameList")).getItems();
    }

    /** Selects the tab (on the FX thread) and returns its content. */
    private Node tab(String text) {
        // The dialog's content is the tab pane itself; applyCss and layout make sure the selected
        // tab's controls exist before they are searched.
        TabPane tabs = (TabPane) options.getContent();
        Tab tab = tabs.getTabs().stream().filter(t -> text.equals(t.getText())).findFirst().orElseThrow();
        tabs.getSelectionModel().select(tab);
        options.applyCss();
        options.layout();
        return tab.getContent();
    }

    private static Stream<Node> all(Node root) {
        // Pre-order walk of the node tree: a parent comes before its children, and children keep
        // their list order.
        return Stream.concat(Stream.of(root), root instanceof Parent p
                ? p.getChildrenUnmodifiable().stream().flatMap(SettingsTest::all) : Stream.empty());
    }

    private static <T> T find(Node root, Class<T> type, Predicate<T> test) {
        // The first match in walk order wins, and orElseThrow fails the test when nothing matches.
        return all(root).filter(type::isInstance).map(type::cast).filter(test).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static Spinner<Integer> spinner(Node tab) {
        // Each tab it is used on has exactly one spinner, so the first found is the one meant.
        return find(tab, Spinner.class, s -> true);
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<String> combo(Node tab, String item) {
        return find(tab, ComboBox.class, c -> c.getItems().contains(item));
    }

    private static CheckBox check(Node tab, String text) {
        return find(tab, CheckBox.class, c -> text.equals(c.getText()));
    }

    /** Sound, popup and flash boxes of an event row in the alerts grid. */
    private static List<CheckBox> alertRow(Node tab, String event) {
        // The label text is trimmed before comparing, and the label's parent must be the alerts
        // grid.
        Label label = find(tab, Label.class, l -> l.getText() != null && l.getText().trim().equals(event));
        GridPane grid = (GridPane) label.getParent();
        // Keeps the check boxes in the label's grid row and sorts them by column, giving sound,
        // popup and flash in that order.
        return grid.getChildren().stream().filter(n -> n instanceof CheckBox
                        && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(label)))
                .sorted((x, y) -> GridPane.getColumnIndex(x) - GridPane.getColumnIndex(y))
                .map(n -> (CheckBox) n).toList();
    }

    /** "status path" of a game's row in the Games tab. */
    private static String row(Node games, String gameId) {
        // Reads the row model's status and path properties on the FX thread for the row with this
        // game id.
        return fx(() -> ((TableView<?>) find(games, TableView.class, t -> true)).getItems().stream()
                .map(r -> (SettingsDialog.GameRowModel) r).filter(r -> gameId.equals(r.getGame().id()))
                .map(r -> r.statusProperty().get() + " " + r.pathProperty().get()).findFirst().orElseThrow());
    }

    /** A game row's action button in the Games tab. */
    private static Button rowButton(Node games, String gameId, String text) {
        // A row's button sits two levels below its table cell, and the cell's row item identifies
        // the game. Returning null until both match keeps waitFor polling.
        return waitFor(text + " of " + gameId, () -> all(games).filter(n -> n instanceof Button b
                        && text.equals(b.getText()) && b.getParent().getParent() instanceof TableCell<?, ?> cell
                        && cell.getTableRow() != null && cell.getTableRow().getItem() instanceof SettingsDialog.GameRowModel r
                        && gameId.equals(r.getGame().id()))
                .map(n -> (Button) n).findFirst().orElse(null));
    }

    private static void write(Path file) throws Exception {
        // Parent folders are created first, so nested entries such as Data/readme.txt can be
        // written.
        Files.createDirectories(file.getParent());
        // Each file holds its own name, so none is empty.
        Files.writeString(file, "test file " + file.getFileName());
    }
}
