/*
 * Tests the client's public classes by calling them directly against the local server, much as
 * their callers would. Tests share one REST client built from the loaded config and a list of
 * STOMP sessions, which the after-each hook shuts down. UI classes are built and read through the
 * support class's fx helpers, and their state is polled with waitFor or waitUntil. File-backed
 * classes are checked by reading back what they wrote. Their files are restored in finally blocks
 * where a test alters them.
 */
package info.galvofen.pgn.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;


import info.galvofen.pgn.client.app.ClientConfig;
import info.galvofen.pgn.client.app.ProtocolHandler;
import info.galvofen.pgn.client.auth.AuthService;
import info.galvofen.pgn.client.auth.TokenInfo;
import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.launcher.PlaytimeTracker;
import info.galvofen.pgn.client.games.patcher.ModService;
import info.galvofen.pgn.client.games.patcher.PatchApplier;
import info.galvofen.pgn.client.games.patcher.PatchInfo;
import info.galvofen.pgn.client.games.patcher.PatchManager;
import info.galvofen.pgn.client.games.patcher.PatchService;
import info.galvofen.pgn.client.games.patcher.PgnModInstaller;
import info.galvofen.pgn.client.games.patcher.SystemDiagnostics;
import info.galvofen.pgn.client.lobby.ModerationService;
import info.galvofen.pgn.client.lobby.RoomMonitorPanel;
import info.galvofen.pgn.client.network.PgnApiClient;
import info.galvofen.pgn.client.network.PingService;
import info.galvofen.pgn.client.network.StompService;
import info.galvofen.pgn.client.network.model.GameRoom;
import info.galvofen.pgn.client.social.SignaturePanel;
import info.galvofen.pgn.client.social.UserProfile;
import info.galvofen.pgn.client.social.UserTier;
import info.galvofen.pgn.client.ui.TierColors;
import info.galvofen.pgn.client.updater.LegacyMigration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 29: the public classes that no screen opens, each called as its callers would. */
class PublicClassesTest extends ClientTestSupport {

    /**
     * Every session opened by connect() is kept here so close() can shut it down even when a test
     * fails partway.
     */
    private final List<StompService> connections = new ArrayList<>();
    private final PgnApiClient api = new PgnApiClient(ClientConfig.load());

    @TempDir
    Path temp;

    @AfterEach
    void close() {
        // Runs after every test, failing or not, so no STOMP session outlives the test that opened
        // it.
        connections.forEach(StompService::shutdown);
    }

    /**
     * Logs in with the account name plus "-pass" as the password, then opens a STOMP session on
     * the RTS endpoint for that account. Each future wait is capped at 15 seconds, so a dead
     * server fails the test instead of hanging it.
     */
    private StompService connect(String user) throws Exception {
        AuthService auth = new AuthService(ClientConfig.load());
        TokenInfo token = auth.login(user, user + "-pass").get(15, TimeUnit.SECONDS);
        // Only the token is needed from here on, so the auth service is shut down at once.
        auth.shutdown();
        // token::accessToken is passed as a supplier, so the session reads the token when it needs
        // it.
        StompService stomp = new StompService(ClientConfig.load(), "ws://localhost:7021/ws/rts", user, token::accessToken);
        // Registered before connecting, so a connect that times out is still shut down by close().
        connections.add(stomp);
        stomp.connect().get(15, TimeUnit.SECONDS);
        return stomp;
    }

    @Test
    @SuppressWarnings("unchecked")
    void roomMonitorSendsSystemMessagesAndClosesTheRoom() throws Exception {
        StompService stomp = connect("bob");
        GameRoom wanted = new GameRoom();
        // System.nanoTime() makes the title unique, so rooms left by earlier runs are never
        // matched.
        wanted.setTitle("Monitored " + System.nanoTime());
        wanted.setGameType("chess");
        stomp.send("/app/lobby/create", wanted);
        // The moderation service wraps the same session that created the room and lists rooms.
        RoomMonitorPanel monitor = fx(() -> new RoomMonitorPanel(null, api, stomp, new ModerationService(stomp)));
        fxRun(monitor::show);
        try {
            ListView<GameRoom> rooms = (ListView<GameRoom>) fx(() -> monitor.getScene().lookup(".list-view"));
            // waitFor retries until the lambda yields non-null. On each miss the lambda clicks
            // Refresh and returns null, so the list reloads on every try until the new room shows
            // up.
            GameRoom room = waitFor("room listed", () -> rooms.getItems().stream()
                    .filter(r -> wanted.getTitle().equals(r.getTitle())).findFirst()
                    .orElseGet(() -> { monitor.getScene().getRoot().lookupAll(".button").stream()
                            .map(Button.class::cast).filter(b -> b.getText().equals("Refresh")).findFirst().orElseThrow().fire(); return null; }));
            fxRun(() -> {
                rooms.getSelectionModel().select(room);
                // A double click (click count 2) with the primary button on the selected row is
                // what opens the room's chat tab.
                Event.fireEvent(rooms, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                        false, false, false, false, true, false, false, false, false, true, null));
            });
            TabPane tabs = (TabPane) fx(() -> monitor.getScene().lookup(".tab-pane"));
            // The chat area is found by style class inside the first tab; null while no tab exists
            // keeps waitFor polling.
            TextArea chat = waitFor("chat tab", () -> tabs.getTabs().isEmpty() ? null : (TextArea) tabs.getTabs().get(0).getContent().lookup(".text-area"));

            fxRun(() -> ((TextField) tabs.getTabs().get(0).getContent().lookup(".text-field")).setText("Server restarts soon"));
            // Splitting on the marker gives three pieces only when it occurs twice with text after
            // the second, since split drops trailing empty pieces.
            later(() -> button(tabs, "Send [SYSTEM]").fire());
            // The local echo plus the line the server sends to the room
            waitUntil("system line from the room", () -> chat.getText().split("\\[SYSTEM]: Server restarts soon").length == 3);

            // A closed tab hears the room no more; opening the room again gives one live tab
            fxRun(() -> {
                // Removing a tab from the list does not fire its closed event, so the test fires
                // Tab.CLOSED_EVENT itself, as the tab's close button would.
                Tab first = tabs.getTabs().remove(0);
                Event.fireEvent(first, new Event(Tab.CLOSED_EVENT));
                // The room is still selected, so a second double click reopens it.
                Event.fireEvent(rooms, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                        false, false, false, false, true, false, false, false, false, true, null));
            });
            TextArea reopened = waitFor("chat tab again", () -> tabs.getTabs().isEmpty() ? null : (TextArea) tabs.getTabs().get(0).getContent().lookup(".text-area"));
            fxRun(() -> ((TextField) tabs.getTabs().get(0).getContent().lookup(".text-field")).setText("Second notice"));
            later(() -> button(tabs, "Send [SYSTEM]").fire());
            waitUntil("second line from the room", () -> reopened.getText().split("\\[SYSTEM]: Second notice").length == 3);
            // The first chat area never receiving the second notice shows its tab stopped
            // listening once closed.
            assertFalse(chat.getText().contains("Second notice"));

            later(() -> button(tabs, "Close Room").fire());
            // Closing the room first asks for confirmation, and only Yes goes ahead.
            press(dialog("All players will be kicked"), "Yes");
            waitUntil("room closed", () -> reopened.getText().contains("[SYSTEM]: Room closed by bob"));
            // The server's room list is queried directly, so the close is proven beyond the chat
            // line.
            assertTrue(api.getRooms().get(15, TimeUnit.SECONDS).stream().noneMatch(r -> r.getId().equals(room.getId())));
        } finally {
            // Closing in finally keeps a failed assertion from leaving the window open for later
            // tests.
            fxRun(monitor::close);
        }
    }

    /**
     * Searches only the first tab, which is the only one open whenever this is called.
     */
    private static Button button(TabPane tabs, String text) {
        return tabs.getTabs().get(0).getContent().lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    @Test
    void signaturePanelLoadsTheUsersImage() {
        SignaturePanel panel = fx(() -> new SignaturePanel(null, SERVER, "alice"));
        ImageView preview = fx(() -> (ImageView) panel.getDialogPane().getContent().lookup(".image-view"));
        // Progress reaches 1.0 when loading ends even on failure, hence the separate isError
        // check.
        waitUntil("image loaded", () -> preview.getImage().getProgress() == 1.0);
        assertFalse(fx(() -> preview.getImage().isError()));
        assertEquals(468.0, fx(() -> preview.getImage().getWidth()));
        // The panel offers the image URL wrapped in [img] tags, built from the server address and
        // the user name.
        assertTrue(fx(() -> panel.getDialogPane().getContent().lookupAll(".text-field").stream()
                .anyMatch(f -> ((TextField) f).getText().equals("[img]" + SERVER + "/api/signature/alice.png[/img]"))));
    }

    @Test
    void pingServiceMeasuresTheRoundTripToAnotherPlayer() throws Exception {
        StompService stomp = connect("alice");
        String roomId = "ping-" + System.nanoTime();
        // Two services on one session, under different names and the same room id, so each can
        // answer the other's pings through that room.
        PingService alice = new PingService(stomp, "alice", roomId);
        PingService bob = new PingService(stomp, "bob", roomId);
        alice.start();
        bob.start();
        try {
            // getPing stays negative until a round trip to that player has been measured.
            waitUntil("alice's ping to bob", () -> alice.getPing("bob") >= 0);
            assertTrue(alice.getPing("bob") < 5000);
        } finally {
            alice.stop();
            bob.stop();
        }
        // After stop, getPing reports -1 again for the other player.
        assertEquals(-1, alice.getPing("bob"));
    }

    @Test
    void protocolHandlerParsesPgnUris() {
        assertEquals("abc-1", ProtocolHandler.parse("pgn://join/room/abc-1").roomId());
        assertEquals("forgotten-maps", ProtocolHandler.parse("pgn://install/mod/forgotten-maps").modSlug());
        assertEquals("alice", ProtocolHandler.parse("pgn://profile/alice").username());
        // A field the URI does not carry comes back null, while a URI that is too short or has
        // another scheme yields no result at all.
        assertNull(ProtocolHandler.parse("pgn://join/room/abc").modSlug());
        assertNull(ProtocolHandler.parse("pgn://join"));
        assertNull(ProtocolHandler.parse("https://join/room/abc"));
    }

    @Test
    void modServiceListsAndDownloadsTheGamesMods() throws Exception {
        ModService mods = new ModService(api);
        List<ModService.ModInfo> list = mods.getAvailableMods("aoe2").get(15, TimeUnit.SECONDS);
        // The expected slugs and their order for this game id, with the first mod marked as
        // required.
        assertEquals(List.of("forgotten-maps", "hd-interface"), list.stream().map(ModService.ModInfo::getSlug).toList());
        assertTrue(list.get(0).isRequired());
        // An unknown game gives an empty list rather than a failed future.
        assertTrue(mods.getAvailableMods("no-such-game").get(15, TimeUnit.SECONDS).isEmpty());

        Path file = mods.downloadMod("aoe2", "forgotten-maps").get(15, TimeUnit.SECONDS);
        assertTrue(Files.size(file) > 0);
    }

    @Test
    void patchServiceDownloadsAndPatchApplierUnpacksAndApplies() throws Exception {
        PatchService patches = new PatchService(api);
        List<PatchInfo.PatchVersion> versions = patches.getAvailablePatches("aoe2").get(15, TimeUnit.SECONDS);
        assertEquals("PGN 1.0 — Conquerors", versions.get(0).getDisplayName());
        // A version the server lacks fails the future, and get rethrows it as an
        // ExecutionException.
        assertThrows(Exception.class, () -> patches.downloadPatch("aoe2", "9.9").get(15, TimeUnit.SECONDS));

        Path zst = patches.downloadPatch("aoe2", "1.0").get(15, TimeUnit.SECONDS);
        PatchApplier applier = new PatchApplier();
        Path tar = applier.decompress(zst).get(15, TimeUnit.SECONDS);
        // A tar header stores the "ustar" magic at byte offset 257, so these five bytes confirm
        // the decompressed file is a tar archive.
        assertEquals("ustar", new String(Files.readAllBytes(tar), 257, 5));
        applier.apply(tar, temp).get(15, TimeUnit.SECONDS);
        // The test expects the archive to land in the target folder under its own name and at its
        // own size.
        assertEquals(Files.size(tar), Files.size(temp.resolve(tar.getFileName())));

        // A failed download leaves its file in the patch folder, yet the patch is not installed
        PatchInfo.PatchVersion missing = versions.get(0);
        // The first listed version is reused but pointed at a URL the server answers with 404.
        missing.setDisplayName("PGN 9.9 — Missing");
        missing.setDownloadUrl("http://localhost:7021/downloads/patches/aoe2/pgn-9.9-missing.pgn");
        PatchManager manager = new PatchManager();
        // The returned future completes only after the user answers the prompts, which the next
        // two lines do in order: confirm the download, then acknowledge the failure.
        var installed = manager.ensurePatchInstalled("aoe2", missing);
        press(dialog("Download PGN 9.9 — Missing?"), "Download");
        press(dialog("Download failed: HTTP 404"), "OK");
        assertFalse(installed.get(15, TimeUnit.SECONDS));
        assertFalse(manager.isPatchInstalled("aoe2", "PGN 9.9 — Missing"));
    }

    @Test
    void pgnModInstallerInstallsReinstallsAndUninstallsADownloadedMod() throws Exception {
        Path pgn = new ModService(api).downloadMod("aoe2", "forgotten-maps").get(15, TimeUnit.SECONDS);
        Path game = temp.resolve("AoE2");
        PgnModInstaller installer = new PgnModInstaller();

        assertEquals("1.2", installer.install(pgn, game).get(15, TimeUnit.SECONDS).getVersion());
        // A second install over the same folder must succeed, and it must not add a second record,
        // as the count below checks.
        installer.install(pgn, game).get(15, TimeUnit.SECONDS);
        try (var files = Files.walk(game)) {
            assertTrue(files.anyMatch(f -> f.endsWith("random_maps.txt")));
        }
        assertTrue(installer.isInstalled("aoe2", "Forgotten Maps"));
        assertEquals(1, installer.getInstalledMods().stream().filter(m -> m.getName().equals("Forgotten Maps")).count());

        installer.uninstall("aoe2", "Forgotten Maps", game);
        assertFalse(installer.isInstalled("aoe2", "Forgotten Maps"));
        // Uninstalling also removes the mod's folder under the PGN directory.
        assertFalse(Files.exists(PGN_DIR.resolve("mods/aoe2/forgotten-maps")));
    }

    @Test
    void systemDiagnosticsReportsDirectPlayAndEveryGame() {
        SystemDiagnostics.DiagnosticReport report = new SystemDiagnostics().runFull();
        // No Windows DirectPlay here
        assertEquals(SystemDiagnostics.Status.FAIL, report.items().get(0).status());
        assertFalse(report.allPassed());
        // After the first item, one item follows per game, in the order GameDefinition.all()
        // gives.
        assertEquals(GameDefinition.all().stream().map(GameDefinition::name).toList(),
                report.items().stream().skip(1).map(SystemDiagnostics.DiagnosticItem::name).toList());
    }

    @Test
    void playtimeTrackerKeepsSessionsInThePlaytimeFile() throws Exception {
        // A unique game name keeps records from earlier runs out of the counts.
        String game = "game-" + System.nanoTime();
        PlaytimeTracker tracker = new PlaytimeTracker();
        tracker.startSession(game);
        tracker.startSession(game); // ends the first session
        tracker.endSession();
        assertFalse(tracker.isTracking());

        // A fresh tracker reads the file, so this shows both sessions were written out, not just
        // held in memory.
        PlaytimeTracker.PlaytimeRecord saved = new PlaytimeTracker().getRecord(game);
        assertEquals(2, saved.getSessionCount());
        assertTrue(saved.getLastPlayed() != null);
        // Each session lasts only milliseconds, so the total formats as zero minutes.
        assertEquals("0m", saved.getFormattedTotal());

        // A file that cannot be read is not overwritten by the next session
        Path file = Path.of(System.getProperty("user.home"), ".pgn", "playtime.json");
        // The full history is kept so finally can write it back.
        String history = Files.readString(file);
        // Keeping only the first half of the file leaves JSON that cannot be parsed.
        Files.writeString(file, history.substring(0, history.length() / 2));
        try {
            PlaytimeTracker unread = new PlaytimeTracker();
            unread.startSession(game);
            unread.endSession();
            assertEquals(history.substring(0, history.length() / 2), Files.readString(file));
        } finally {
            // Restores the history whether or not the assertion above held.
            Files.writeString(file, history);
        }
    }

    @Test
    void userProfileShowsTheTierUnlessInStealth() {
        UserProfile profile = new UserProfile();
        profile.setUsername("carol");
        profile.setTier(UserTier.PRO);
        // The PRO tier prefixes two stars to the name and lends its color.
        assertEquals("★★ carol", profile.getDisplayName());
        assertEquals(UserTier.PRO.getColor(), profile.getDisplayColor());
        assertTrue(profile.isVisiblyPremium());

        // In stealth mode the profile reports the FREE tier, so no name prefix, color or premium
        // flag shows.
        profile.setStealthMode(true);
        assertEquals("carol", profile.getDisplayName());
        assertEquals(UserTier.FREE.getColor(), profile.getDisplayColor());
        assertEquals(UserTier.FREE, profile.getVisibleTier());
        assertFalse(profile.isVisiblyPremium());
    }

    @Test
    void tierColorsAgreeBetweenFxAndCss() {
        // Mixed-case and unknown names are included, so both lookups must agree on case handling
        // and on the fallback.
        for (String tier : List.of("free", "ROOK", "Zombie", "VAMPIRE", "maze", "HAMMER", "SAURON", "unknown")) {
            assertEquals(Color.web(TierColors.getCssColor(tier)), TierColors.getColor(tier), tier);
        }
        // A lowercase name must resolve to the same color as its uppercase form in the loop above.
        assertEquals(Color.web("#dc143c"), TierColors.getColor("hammer"));
        assertEquals(" [MOD]", TierColors.getTierLabel("maze"));
        // A null tier gives an empty label rather than failing.
        assertEquals("", TierColors.getTierLabel(null));
    }

    @Test
    void legacyMigrationFindsNothingOutsideWindows() {
        // Driven by ProgramFiles / LOCALAPPDATA, which only Windows sets
        assertEquals(Path.of(System.getProperty("user.home"), "AppData", "Local", "PGN Client"), LegacyMigration.newInstallPath());
        assertTrue(LegacyMigration.findLegacyInstall().isEmpty());
        assertFalse(LegacyMigration.isRunningFromLegacy());
        assertFalse(LegacyMigration.isRunningFromNewLocation());
    }
}
