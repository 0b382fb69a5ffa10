/*
 * Checks the game room window end to end, with one client logged in as alice and other users
 * played by Peer, which holds its own login and STOMP session on /ws/rts. open has a host create a
 * room and bob join it, then logs alice in, joins the room from the lobby table and returns the
 * room window once it shows the room's title; the room's server id stays in id for the test and
 * its helpers. A temporary games folder holds a script registered for the ee game, so launches can
 * be seen through its ran-in.txt file, its exit code in chat and the session count in
 * playtime.json. Registrations and files under PGN_DIR outlive a test, so the rt3 and aoe2 entries
 * are cleared after each test and the ee entry after all of them.
 */
package info.galvofen.pgn.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import info.galvofen.pgn.client.app.ClientConfig;
import info.galvofen.pgn.client.auth.AuthService;
import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.launcher.GameLauncher;
import info.galvofen.pgn.client.games.launcher.GameRegistry;
import info.galvofen.pgn.client.network.PgnApiClient;
import info.galvofen.pgn.client.network.StompService;
import info.galvofen.pgn.client.network.model.ChatMessage;
import info.galvofen.pgn.client.network.model.GameRoom;
import info.galvofen.pgn.client.network.model.RoomPlayer;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 16-20: room state, ready/start, chat/kick/leave/translate, taunts, game launch. */
class GameRoomTest extends ClientTestSupport {

    /**
     * One REST client shared by all tests to read room state from the server, apart from alice's
     * window.
     */
    private static final PgnApiClient API = new PgnApiClient(ClientConfig.load());
    /**
     * Temporary root for game folders, removed after all tests.
     */
    private static Path games;
    /**
     * Folder of the ee game, holding the launch script and the Taunt folder.
     */
    private static Path ee;

    /**
     * Peers made during the current test, each closed after it.
     */
    private final List<Peer> peers = new ArrayList<>();
    private Stage lobby;
    private Peer bob;
    /**
     * Server id of the room that open created, used by assertions and by REST checks.
     */
    private String id;

    /** Empire Earth is a script that notes where it ran and exits with 3; its folder has taunt 11. */
    @BeforeAll
    static void installEmpireEarth() throws Exception {
        games = Files.createTempDirectory("pgn-games");
        // Creates ee/Taunt and keeps its parent, the game folder.
        ee = Files.createDirectories(games.resolve("ee/Taunt")).getParent();
        Path exe = Files.writeString(ee.resolve("Empire Earth.exe"), "#!/bin/sh\npwd -P > ran-in.txt\nexit 3\n");
        // The script must be executable for a launch to run it.
        assertTrue(exe.toFile().setExecutable(true));
        // Any WAV works here; named 11.wav, it is the taunt that typing 11 plays.
        try (var wav = GameRoomTest.class.getResourceAsStream("/sounds/message.wav")) {
            Files.copy(wav, ee.resolve("Taunt/11.wav"));
        }
        // Registered once for the whole class, while the other games are registered per test.
        new GameRegistry().registerManual(GameDefinition.EMPIRE_EARTH, ee);
    }

    @AfterAll
    static void uninstallGames() throws Exception {
        new GameRegistry().clear("ee");
        try (var paths = Files.walk(games)) {
            // Reverse order puts each file before its folder, so every folder is empty by the time
            // it is deleted.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @AfterEach
    void logoutAndLeave() {
        // Only a lobby still titled for alice has a session to log out of, and logging out must
        // also close the room window.
        if (lobby != null && fx(() -> lobby.getTitle().endsWith("Lobby - alice"))) {
            later(() -> button(lobby, "Logout").fire());
            press(dialog("Are you sure you want to log out?"), "Yes");
            waitUntil("room window closed", () -> roomWindow() == null);
        }
        if (lobby != null) fxRun(lobby::close);
        // Peers close after the client, each one leaving its room first.
        peers.forEach(Peer::close);
        new GameRegistry().clear("rt3");
        new GameRegistry().clear("aoe2");
    }

    @Test
    void roomShowsItsStatePlayersSpectatorsHostAndGameSettings() throws Exception {
        // Railroad Tycoon 3 installed, with the room's patch already downloaded
        Path rt3 = Files.createDirectories(games.resolve("rt3/Data")).getParent();
        // The health check needs these files to exist; their content does not matter.
        for (String file : List.of("RT3.exe", "Mss32.dll", "binkw32.dll")) Files.writeString(rt3.resolve(file), "x");
        new GameRegistry().registerManual(GameDefinition.RT3, rt3);
        // The patch folder is named after the patch name that the room sets below.
        Files.createDirectories(PGN_DIR.resolve("patches/rt3/v1.06"));
        Files.writeString(PGN_DIR.resolve("patches/rt3/v1.06/files.txt"), "x");
        // The hoi4 entry is only there to prove that saving rt3's values keeps other games'
        // settings.
        Path settings = Files.writeString(PGN_DIR.resolve("launch-settings.json"),
                "{\"gameSettings\":{\"rt3\":{\"resolution\":\"1024x768\"},\"hoi4\":{\"windowedMode\":true}}}");
        GameRoom room = room("rt3");
        // Two seats, which alice and bob fill, so carol joining afterwards is listed as a
        // spectator.
        room.setMaxPlayers(2);
        room.setRated(true);
        room.setSpectatorAllowed(true);
        room.setPatchName("v1.06");
        room.setModName("Rails+");
        Stage window = open(room, false);
        peer("carol").join(id);

        assertEquals("Railroad Tycoon 3", label(window, "#gameTypeLabel"));
        assertEquals("WAITING", label(window, "#roomStatusLabel"));
        // The rated flag, patch and mod are joined with " | ".
        assertEquals("Rated | v1.06 | Rails+", label(window, "#ratedLabel"));
        waitUntil("carol watching", () -> ((ListView<RoomPlayer>) node(window, "#spectatorsList")).getItems()
                .stream().map(RoomPlayer::getUsername).toList().equals(List.of("carol")));
        // Only players are counted, not the spectator.
        assertEquals("2/2", label(window, "#playerCountLabel"));
        assertEquals("alice (1620) host", waitFor("alice's row", () -> row(window, "alice")));
        // Bob is not ready, and alice, as host, sees his kick button X.
        assertEquals("bob (1480) X", waitFor("bob's row", () -> row(window, "bob")));
        // Only the host sees the Start button.
        assertTrue(fx(() -> node(window, "#startButton").isVisible()));
        // A peer's "ready" toggles its state on the server, and the row then gains "ready".
        bob.send("ready");
        waitUntil("bob's dot green", () -> "bob (1480) ready X".equals(row(window, "bob")));

        // The panel shows the saved values and saves a change at once, keeping the other games'
        ComboBox<?> resolution = waitFor("settings", () ->
                (ComboBox<?>) window.getScene().lookup("#settingsContainer").lookup(".combo-box"));
        assertEquals("1024x768", fx(resolution::getValue));
        // Ticking the box saves at once; the file is read back below with no further action.
        fxRun(() -> window.getScene().lookup("#settingsContainer").lookupAll(".check-box").stream()
                .map(n -> (CheckBox) n).filter(c -> c.getText().equals("Borderless windowed mode"))
                .findFirst().orElseThrow().setSelected(true));
        var saved = new ObjectMapper().readTree(settings.toFile()).path("gameSettings");
        assertTrue(saved.path("rt3").path("windowedMode").asBoolean(), saved.toString());
        assertEquals("1024x768", saved.path("rt3").path("resolution").asText());
        assertTrue(saved.path("hoi4").path("windowedMode").asBoolean());
    }

    @Test
    void startRunsACountdownThatAnUnreadyAbortsThenSendsStartAndLaunches() throws Exception {
        Stage window = open(room("ee"), false);
        click(window, "#readyButton");
        // Once alice is ready, the button flips to offer the opposite state.
        waitUntil("alice ready", () -> "Not Ready".equals(((Button) node(window, "#readyButton")).getText()));
        // Start stays disabled until every player is ready.
        assertTrue(fx(() -> node(window, "#startButton").isDisabled()));
        bob.send("ready");
        waitUntil("start enabled", () -> !node(window, "#startButton").isDisabled());
        click(window, "#startButton");
        waitUntil("countdown", () -> label(window, "#countdownLabel").startsWith("Game starting in"));
        // A second "ready" makes bob unready during the countdown, which aborts it.
        bob.send("ready");
        waitUntil("aborted", () -> chat(window).contains("Launch aborted"));
        // The aborted start never reached the server, so the room is still WAITING.
        assertEquals("WAITING", API.getRoom(id).join().getStatus());

        bob.send("ready");
        waitUntil("bob ready again", () -> row(window, "bob").contains("ready"));
        click(window, "#startButton");
        // This time the countdown runs out, start is sent and the script's exit code 3 is reported
        // in chat.
        waitUntil("game run after the countdown", () -> chat(window).contains("Game exited (code: 3)"));
        waitUntil("in game", () -> "IN_GAME".equals(label(window, "#roomStatusLabel")));
        assertEquals("IN_GAME", API.getRoom(id).join().getStatus());
    }

    @Test
    void roomChatGoesBothWaysAndSelectedTextIsTranslated() throws Exception {
        Stage window = open(room("ee"), false);
        // A blank line is not sent; bob's heard list must hold no blank entry.
        say(window, "   ");
        say(window, "hello friend");
        waitUntil("own line back", () -> chat(window).contains("alice: hello friend"));
        // bob.heard fills from the room's chat topic, so this proves delivery through the server.
        waitUntil("bob heard it", () -> bob.heard.contains("hello friend"));
        assertTrue(bob.heard.stream().noneMatch(String::isBlank));
        // Sent straight from bob's session, with content as the only field.
        bob.stomp.send("/app/room/" + id + "/chat", Map.of("content", "good game"));
        waitUntil("bob's line", () -> chat(window).contains("bob: good game"));

        TextArea area = node(window, "#chatArea");
        // The first item translates to Spanish, and the second is a submenu of other languages.
        List<MenuItem> menu = fx(() -> area.getContextMenu().getItems());
        // With nothing selected, the first item only asks for a selection.
        later(() -> menu.getFirst().fire());
        waitUntil("asks for a selection", () -> chat(window).contains("Select text to translate first"));
        select(area, "hello friend");
        later(() -> menu.getFirst().fire());
        waitUntil("spanish", () -> chat(window).contains("[ES] hola amigo"));
        select(area, "hello friend");
        later(() -> ((Menu) menu.get(1)).getItems().stream()
                .filter(i -> i.getText().equals("French")).findFirst().orElseThrow().fire());
        waitUntil("french", () -> chat(window).contains("[FR] bonjour ami"));
    }

    @Test
    void hostKicksAPlayerAndLeavingClosesTheWindowAndTheRoom() throws Exception {
        Stage window = open(room("ee"), false);
        waitUntil("bob's row", () -> row(window, "bob") != null);
        // The last child of bob's row is his kick button.
        later(() -> ((Button) rowBox(window, "bob").getChildren().getLast()).fire());
        // Only one player, alice, is left.
        waitUntil("bob gone", () -> ((ListView<?>) node(window, "#playersList")).getItems().size() == 1);
        assertTrue(chat(window).contains("Kicked bob"));
        // The kick is announced in the room's chat, which bob still receives.
        waitUntil("bob told", () -> bob.heard.contains("bob was kicked"));

        // Alice is the host, so leaving removes the room on the server and from the lobby table.
        click(window, "#leaveButton");
        waitUntil("window closed", () -> !window.isShowing());
        waitUntil("room removed", () -> API.getRooms().join().stream().noneMatch(r -> id.equals(r.getId())));
        TableView<GameRoom> table = node(lobby, "#roomsTable");
        waitUntil("lobby without the room", () -> table.getItems().stream().noneMatch(r -> id.equals(r.getId())));
    }

    @Test
    void aRoomLeftNoLongerFollowsTheGameHealthOrTheRoom() throws Exception {
        // Bob hosts, so the room stays after alice leaves.
        Stage window = open(room("ee"), true);
        // On joining, the game's health result is posted in the chat.
        waitUntil("health shown", () -> chat(window).contains("Empire Earth ready"));
        click(window, "#leaveButton");
        waitUntil("window closed", () -> !window.isShowing());
        // The old window's text at the moment it left, which must not change afterwards.
        String left = chat(window);
        // Joining again checks the health anew
        TableView<GameRoom> table = node(lobby, "#roomsTable");
        // Selection and Join happen in one block, so Join acts on the room just selected.
        later(() -> {
            table.getItems().stream().filter(r -> id.equals(r.getId())).findFirst()
                    .ifPresent(r -> table.getSelectionModel().select(r));
            button(lobby, "Join").fire();
        });
        Stage again = waitFor("room window", GameRoomTest::roomWindow);
        waitUntil("health shown again", () -> chat(again).contains("Empire Earth ready"));
        assertEquals(left, chat(window)); // neither the health nor the room's chat (the join) reaches it
    }

    @Test
    void aNumberTypedInChatPlaysThatTauntInsteadOfSendingIt() throws Exception {
        Stage window = open(room("ee"), false);
        // Taunts only play once the Taunt folder has been read.
        waitUntil("taunts loaded", () -> chat(window).contains("Taunts loaded"));
        // 11 has a WAV in the Taunt folder, so it is played and shown locally instead of being
        // sent.
        say(window, "11");
        waitUntil("taunt played", () -> chat(window).contains("alice: Taunt 11 \uD83D\uDD0A"));
        say(window, "12"); // no WAV: plain chat
        waitUntil("bob heard 12", () -> bob.heard.contains("12"));
        // 11 never reached the chat topic.
        assertFalse(bob.heard.contains("11"));
    }

    @Test
    void othersLaunchTheGameInItsFolderWhenTheRoomGoesInGameAndPlaytimeIsKept() throws Exception {
        // The session count before the launch; the script's run must add exactly one.
        long sessions = sessions();
        // Removed first, so the file read below can only come from this launch.
        Files.deleteIfExists(ee.resolve("ran-in.txt"));
        GameRoom room = room("ee");
        room.setSpectatorAllowed(true);
        // Bob hosts, so alice's client launches when the room goes in game rather than on a Start
        // press.
        Stage window = open(room, true);
        // Not the host: no Start, no kick buttons, bob's name in gold
        assertFalse(fx(() -> node(window, "#startButton").isVisible()));
        // The gold name marks bob as host, and alice sees no X since only hosts can kick.
        assertEquals("bob (1480) host", waitFor("bob's row", () -> row(window, "bob")));

        bobStarts(window);
        waitUntil("game run", () -> chat(window).contains("Game exited (code: 3)"));
        assertTrue(chat(window).contains("Launching Empire Earth..."));
        // The script writes its physical working directory (pwd -P), so it is compared with the
        // game folder's real path, which resolves any symlink in the temp path.
        assertEquals(ee.toRealPath().toString(), Files.readString(ee.resolve("ran-in.txt")).trim());
        assertEquals(sessions + 1, sessions());

        // A later update of the room, still in game, does not launch it again
        peer("carol").join(id);
        // Carol's join makes the server send the room again while it is in game.
        waitUntil("carol watching", () -> ((ListView<RoomPlayer>) node(window, "#spectatorsList")).getItems().size() == 1);
        // Splitting around the phrase gives one more part than there are occurrences; one launch
        // gives two parts, so 2 - 1 = 1.
        assertEquals(1, chat(window).split("Launching Empire Earth").length - 1);
    }

    @Test
    void launcherReportsAMissingOrUnrunnableExecutable() throws Exception {
        long sessions = sessions();
        // An empty folder, with no executable to find.
        Path dir = Files.createTempDirectory(games, "broken");
        var missing = new GameLauncher().launch(GameDefinition.EMPIRE_EARTH, dir).get(10, TimeUnit.SECONDS);
        assertTrue(missing.error().startsWith("Executable not found"), missing.error());
        // A launch that could not start records no session.
        assertEquals(sessions, sessions());

        // Now the file exists but holds text that the system cannot execute.
        Files.writeString(dir.resolve("Empire Earth.exe"), "not a program");
        var failed = new GameLauncher().launch(GameDefinition.EMPIRE_EARTH, dir).get(10, TimeUnit.SECONDS);
        assertTrue(!failed.success() && failed.error().startsWith("Launch failed"), failed.error());
    }

    @Test
    void aoe2GoesThroughItsLauncherWhichStopsAtTheSharedMemoryCallHere() throws Exception {
        // An AoE2 folder that passes the health check: 1.0c-sized exe, PGN package, config, dplayx
        Path game = Files.createDirectories(games.resolve("aoe2/PGN/AOC")).getParent().getParent();
        Files.createDirectories(game.resolve("age2_x1"));
        for (String exe : List.of("age2_x1/age2_x1.exe", "PGN/AOC/age2_x1.exe")) {
            try (var file = new RandomAccessFile(game.resolve(exe).toFile(), "rw")) {
                // Only the length is set; the content stays zero bytes.
                file.setLength(3_500_000);
            }
        }
        Files.writeString(game.resolve("age2_x1/pgn_config.txt"), "x");
        Files.writeString(game.resolve("age2_x1/dplayx.dll"), "x");
        new GameRegistry().registerManual(GameDefinition.AOE2, game);
        // Bob hosts, so alice's client launches when he starts.
        Stage window = open(room("aoe2"), true);

        bobStarts(window);
        // Host: Windows — folders and age.dll are set up, then kernel32 is missing
        waitUntil("stopped at the JNA call", () -> chat(window).contains("AoE2 launch failed: "));
        // The setup steps before the failing call have left their results in the folder.
        assertTrue(Files.isDirectory(game.resolve("PGN/AOC/Local Mods")));
        assertTrue(Files.size(game.resolve("age2_x1/age.dll")) > 0);
        // After the failure, alice can still change her ready state.
        assertFalse(fx(() -> node(window, "#readyButton").isDisabled()));

        // The server has no age.dll (404): the launch stops there and the DLL in place is kept
        String serverLog = Files.readString(Path.of(System.getenv("PGN_STUB_LOGS"), "server.log"));
        Path served = Path.of(serverLog.replaceAll("(?s).*generated downloads in (\\S+).*", "$1"), "patches/aoe2/age.dll");
        // Hiding the file makes the server answer 404 for age.dll.
        Path hidden = Files.move(served, served.resolveSibling("age.dll.hidden"));
        // The bytes of the DLL already in place, to compare after the failed download.
        byte[] dll = Files.readAllBytes(game.resolve("age2_x1/age.dll"));
        var config = new info.galvofen.pgn.client.games.launcher.AoE2Launcher.AoE2LaunchConfig();
        config.gameDir = game;
        try {
            var e = org.junit.jupiter.api.Assertions.assertThrows(java.io.IOException.class,
                    () -> new info.galvofen.pgn.client.games.launcher.AoE2Launcher().launch(config));
            assertEquals("Failed to download age.dll: HTTP 404", e.getMessage());
            assertTrue(java.util.Arrays.equals(dll, Files.readAllBytes(game.resolve("age2_x1/age.dll"))));
        } finally {
            // The served file is put back even if an assertion fails.
            Files.move(hidden, served);
        }
    }

    // ── helpers ──

    private Peer peer(String name) throws Exception {
        // Tracked so that logoutAndLeave closes it.
        Peer peer = new Peer(name);
        peers.add(peer);
        return peer;
    }

    private static GameRoom room(String gameType) {
        GameRoom room = new GameRoom();
        // Eight characters of a random UUID keep titles unique across tests and runs.
        room.setTitle(gameType + "-" + UUID.randomUUID().toString().substring(0, 8));
        room.setGameType(gameType);
        // Four seats by default; tests that need other values set them.
        room.setMaxPlayers(4);
        return room;
    }

    /** Alice (else bob) creates the room over STOMP, bob is in it, alice's client opens it with Join. */
    private Stage open(GameRoom room, boolean bobHosts) throws Exception {
        bob = peer("bob");
        // When alice hosts, she is a Peer too, separate from alice's client window.
        Peer host = bobHosts ? bob : peer("alice");
        host.stomp.send("/app/lobby/create", room);
        // The room's id is found on the server by its unique title.
        id = waitFor("room " + room.getTitle(), () -> API.getRooms().join().stream()
                .filter(r -> room.getTitle().equals(r.getTitle())).map(GameRoom::getId).findFirst().orElse(null));
        // Set so that the host's close sends leave for this room.
        host.roomId = id;
        // A host is already in its room, so bob joins only when he is not the host.
        if (!bobHosts) bob.join(id);

        lobby = startClient();
        login(lobby, "alice", "alice-pass", "alice");
        TableView<GameRoom> table = node(lobby, "#roomsTable");
        waitUntil("room listed", () -> table.getItems().stream().anyMatch(r -> id.equals(r.getId())));
        later(() -> {
            table.getItems().stream().filter(r -> id.equals(r.getId())).findFirst()
                    .ifPresent(r -> table.getSelectionModel().select(r));
            button(lobby, "Join").fire();
        });
        Stage window = waitFor("room window", GameRoomTest::roomWindow);
        waitUntil("room state", () -> room.getTitle().equals(label(window, "#roomTitleLabel")));
        return window;
    }

    private static Stage roomWindow() {
        return Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage s && "PGN - Game Room".equals(s.getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null);
    }

    /** Alice and bob get ready, then bob (the host) starts. */
    private void bobStarts(Stage window) {
        click(window, "#readyButton");
        bob.send("ready");
        // Waits on the server's view rather than the window, so start is sent only after both
        // ready states are stored.
        waitUntil("both ready", () -> API.getRoom(id).join().getPlayers().stream().allMatch(RoomPlayer::isReady));
        // Bob is the host here, so his "start" starts the game.
        bob.send("start");
    }

    private static Button button(Window window, String text) {
        return (Button) window.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> text.equals(((Button) n).getText())).findFirst().orElseThrow();
    }

    private static String label(Window window, String id) {
        return fx(() -> ((Label) window.getScene().lookup(id)).getText());
    }

    private static String chat(Window window) {
        return fx(() -> ((TextArea) window.getScene().lookup("#chatArea")).getText());
    }

    private static void say(Window window, String text) {
        fxRun(() -> ((TextField) window.getScene().lookup("#chatInput")).setText(text));
        later(() -> button(window, "Send").fire());
    }

    private static void select(TextArea area, String text) {
        // Selects the first occurrence of the text in the chat.
        fxRun(() -> area.selectRange(area.getText().indexOf(text), area.getText().indexOf(text) + text.length()));
    }

    /** The player row (dot, name, rating, kick button) showing the given name, or null. */
    private static HBox rowBox(Window window, String name) {
        // Takes cells whose graphic is an HBox with the name label at index 1; empty cells are
        // skipped.
        return fx(() -> window.getScene().lookup("#playersList").lookupAll(".list-cell").stream()
                .map(n -> ((ListCell<?>) n).getGraphic())
                .filter(g -> g instanceof HBox box && box.getChildren().get(1) instanceof Label l
                        && name.equals(l.getText()))
                .map(g -> (HBox) g).findFirst().orElse(null));
    }

    /** The row in words: "name (rating)", then host (gold name), ready (green dot), X (kick button). */
    private static String row(Window window, String name) {
        HBox box = rowBox(window, name);
        // Child 2 gives the rating text, child 1's style marks the host, the first child's fill
        // marks ready, and a Button as the last child is the kick. Bob ready with a kick button
        // reads "bob (1480) ready X".
        return box == null ? null : fx(() -> name + " " + ((Label) box.getChildren().get(2)).getText()
                + (box.getChildren().get(1).getStyle().contains("#f39c12") ? " host" : "")
                + (Color.web("#27ae60").equals(((Circle) box.getChildren().getFirst()).getFill()) ? " ready" : "")
                + (box.getChildren().getLast() instanceof Button b ? " " + b.getText() : ""));
    }

    private static long sessions() throws Exception {
        Path file = PGN_DIR.resolve("playtime.json");
        // Zero when no playtime has been recorded; otherwise the ee session count.
        return Files.exists(file) ? new ObjectMapper().readTree(file.toFile()).path("ee").path("sessionCount").asLong() : 0;
    }

    /** Another user, through the client's own AuthService and StompService. */
    private static final class Peer {
        final String name;
        final AuthService auth;
        final StompService stomp;
        /**
         * The content of each room chat message received; thread-safe, since the STOMP callback
         * adds while tests read.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();
        /**
         * The room the peer is in, set by join or open and used by send and close.
         */
        String roomId;

        Peer(String name) throws Exception {
            this.name = name;
            auth = new AuthService(ClientConfig.load());
            auth.login(name, name + "-pass").get(15, TimeUnit.SECONDS);
            // Replacing "http" turns http into ws and https into wss, giving the rts endpoint on
            // the same server.
            stomp = new StompService(ClientConfig.load(), SERVER.replace("http", "ws") + "/ws/rts", name,
                    () -> auth.getCurrentToken().accessToken());
            stomp.connect().get(15, TimeUnit.SECONDS);
        }

        void join(String id) {
            roomId = id;
            // Subscribed before sending join, so nothing said after the join is missed.
            stomp.subscribe("/topic/room/" + id + "/chat", ChatMessage.class, m -> heard.add(String.valueOf(m.getContent())));
            send("join");
        }

        void send(String action) {
            // Every action posts the peer's username to the room's path for that action.
            stomp.send("/app/room/" + roomId + "/" + action, Map.of("username", name));
        }

        void close() {
            // A peer that joined or hosted a room leaves it before disconnecting.
            if (roomId != null) send("leave");
            stomp.shutdown();
            auth.shutdown();
        }
    }
}
