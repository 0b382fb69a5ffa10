/*
 * Runs the real client against the local server and checks the lobby: the rooms table and online
 * list, filtering rooms by the selected game, status badges in the game list, lobby chat, creating
 * and joining rooms, and logout. A Peer is a second user built from the client's own auth, STOMP
 * and REST classes. It creates rooms, chats, and reads the server's room state over REST, so
 * assertions about the server do not depend on pushed updates. Room titles and chat lines carry a
 * random tag, so rooms left on the shared server by other tests or runs are ignored. games.json
 * and settings.json in the user's PGN directory are shared with the client, so each test saves and
 * restores what it changes.
 */
package info.galvofen.pgn.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import info.galvofen.pgn.client.app.ClientConfig;
import info.galvofen.pgn.client.auth.AuthService;
import info.galvofen.pgn.client.auth.CredentialEncryptor;
import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.launcher.GameRegistry;
import info.galvofen.pgn.client.network.PgnApiClient;
import info.galvofen.pgn.client.network.StompService;
import info.galvofen.pgn.client.network.model.ChatMessage;
import info.galvofen.pgn.client.network.model.GameRoom;
import info.galvofen.pgn.client.network.model.RoomPlayer;
import info.galvofen.pgn.client.settings.UserSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 10-15: room list, game list, lobby chat, create room, join room, logout. */
class LobbyTest extends ClientTestSupport {

    private static final Path GAMES_FILE = PGN_DIR.resolve("games.json");

    /**
     * Eight characters of a random UUID, appended to every room title and chat line this test
     * instance sends.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);
    private Stage stage;
    private Peer bob;
    private Peer carol;
    /**
     * games.json as it was before the test, or null when absent, so clean-up can either restore it
     * or delete the test's copy.
     */
    private String savedGames;

    /** Each test starts with no game registered and leaves the registry as it was. */
    @BeforeEach
    void noGames() throws Exception {
        savedGames = Files.exists(GAMES_FILE) ? Files.readString(GAMES_FILE) : null;
        Files.deleteIfExists(GAMES_FILE);
    }

    @AfterEach
    void cleanUp() throws Exception {
        if (stage != null) {
            // A client still in the lobby is logged out first, which also takes it out of any room
            // it joined; only then is the window closed.
            if (fx(stage::getTitle).contains("Lobby - ")) logout();
            fxRun(stage::close);
        }
        // Each peer leaves the rooms it created and closes its connections.
        if (bob != null) bob.close();
        if (carol != null) carol.close();
        if (savedGames != null) Files.writeString(GAMES_FILE, savedGames); else Files.deleteIfExists(GAMES_FILE);
    }

    @Test
    void roomListShowsRoomsWithCountsAndOnlinePlayers() throws Exception {
        // This room exists before login, so it comes with the initial list; the second room is
        // created after login and has to arrive as a push.
        bob = new Peer("bob");
        bob.createRoom("Before " + tag, "aoe1");
        stage = startClient();
        login(stage, "alice", "alice-pass", "alice");
        bob.createRoom("After " + tag, "aoe1");

        waitUntil("both rooms", () -> row("Before " + tag) != null && row("After " + tag) != null);
        // Compares the columns from the second onward: title, host, game name, players out of
        // four, the join action and two placeholder cells. The first column is skipped.
        assertEquals(List.of("After " + tag, "bob", "Age of Empires", "1/4", "Join", "\u2014", "\u2014"),
                fx(() -> cells(row("After " + tag))).subList(1, 8));
        List<String> online = fx(() -> List.copyOf(this.<ListView<String>>node("#onlinePlayersList").getItems()));
        assertTrue(online.containsAll(List.of("\u25CF alice", "\u25CF bob")), online.toString());
        // The count depends on who else is connected, so only its form is checked: a positive
        // number followed by "online".
        assertTrue(text("#playersOnlineLabel").matches("[1-9]\\d* online"), text("#playersOnlineLabel"));

        later(() -> button(stage, "Refresh").fire());
        // With no game selected every row is shown, so after a refresh the status reads n/n rooms
        // for the current row count.
        waitUntil("n/m rooms", () -> text("#statusLabel").equals(rows().size() + "/" + rows().size() + " rooms"));
    }

    @Test
    void roomsAreFilteredBySelectedGameAlsoWhenPushed() throws Exception {
        bob = new Peer("bob");
        stage = startClient();
        login(stage, "alice", "alice-pass", "alice");
        bob.createRoom("One " + tag, "aoe1");
        bob.createRoom("Two " + tag, "aoe2");
        fxRun(() -> {
            ListView<String> games = node("#gameList");
            // Selects the entry that ends with the aoe1 game name, whatever badge comes before it.
            games.getSelectionModel().select(games.getItems().stream()
                    .filter(g -> g.endsWith(" Age of Empires")).findFirst().orElseThrow());
        });
        // Shown n of m rooms, n < m
        waitUntil("filtered", () -> row("One " + tag) != null && row("Two " + tag) == null
                && text("#statusLabel").matches(rows().size() + "/\\d+ rooms")
                && !text("#statusLabel").equals(rows().size() + "/" + rows().size() + " rooms"));

        // Rooms created after filtering arrive as pushes and pass through the same filter: the
        // aoe1 room appears and the aoe2 room does not.
        bob.createRoom("Three " + tag, "aoe2");
        bob.createRoom("Four " + tag, "aoe1");
        waitUntil("pushed room", () -> row("Four " + tag) != null);
        // Three was sent before Four, so once Four is listed, Three is checked to be absent.
        assertNull(row("Three " + tag));
    }

    @Test
    void gameListBadgesTheServerGamesAndOffersSetupOnce() throws Exception {
        // aoe1 gets a Data folder and counts as installed; aoe2 gets an empty folder and is
        // detected but needs setup; rt3 is left unregistered.
        register(GameDefinition.AOE1, "Data");
        register(GameDefinition.AOE2);
        stage = startClient();
        login(stage, "alice", "alice-pass", "alice");

        // The prompt after login names only the game that needs setup.
        DialogPane prompt = dialog("PGN can set up your games now");
        assertEquals("Age of Empires II was detected but needs PGN setup.", fx(prompt::getContentText));
        press(prompt, "Later");
        // The list order asserted here is: the All Games entry, then the game needing setup, the
        // ready game and the missing game.
        waitUntil("badges", () -> this.<ListView<String>>node("#gameList").getItems().equals(List.of("All Games",
                "\uD83D\uDFE1 Age of Empires II", "\uD83D\uDFE2 Age of Empires", "\uD83D\uDD34 Railroad Tycoon 3")));
        // One installed game is enough to enable room creation.
        waitUntil("create enabled", () -> !node("#createRoomButton").isDisabled());
    }

    @Test
    void createRoomIsDisabledWhileNoGameIsInstalledUntilSettingsRegistersOne() throws Exception {
        stage = startClient();
        login(stage, "alice", "alice-pass", "alice");
        // With no games.json, no game is installed, so room creation stays disabled and the aoe1
        // entry shows the missing badge.
        waitUntil("create disabled", () -> node("#createRoomButton").isDisabled());
        waitUntil("red badge", () -> this.<ListView<String>>node("#gameList").getItems().contains("\uD83D\uDD34 Age of Empires"));

        // Settings -> Games -> Browse registers the chosen complete folder while the dialog is open
        later(() -> button(stage, "Settings").fire());
        DialogPane options = dialog("Options");
        // Registered the same way Browse does while Options is open; the badge has to turn once OK
        // is pressed.
        register(GameDefinition.AOE1, "Data");
        press(options, "OK");
        waitUntil("green badge", () -> this.<ListView<String>>node("#gameList").getItems().contains("\uD83D\uDFE2 Age of Empires"));
        waitUntil("create enabled", () -> !node("#createRoomButton").isDisabled());

        // bob already hosts a room of the same title; alice's own room is the one joined
        bob = new Peer("bob");
        // Bob creates his room first, so that two rooms share the title when alice creates hers.
        bob.createRoom("Registered " + tag, "aoe1");
        DialogPane form = openCreateDialog();
        fxRun(() -> {
            field(form).setText("Registered " + tag);
            gameCombo(form).setValue("Age of Empires");
        });
        press(form, "Create");
        waitUntil("room window", () -> ("Registered " + tag).equals(roomTitle()));
        ListView<RoomPlayer> players = node(roomWindow(), "#playersList");
        waitUntil("players shown", () -> !players.getItems().isEmpty());
        // Only alice is in the room she entered, which shows it is her new room and not bob's room
        // of the same title.
        assertEquals(List.of("alice"), fx(() -> players.getItems().stream().map(RoomPlayer::getUsername).toList()));
        waitUntil("ready enabled", () -> !roomWindow().getScene().lookup("#readyButton").isDisabled());
        assertTrue(new GameRegistry().getInstallation("aoe1").isPresent());
    }

    @Test
    void lobbyChatGoesBothWaysWithEmoji() throws Exception {
        bob = new Peer("bob");
        stage = startClient();
        login(stage, "alice", "alice-pass", "alice");
        // Sending starts only once the chat shows the social connection notice.
        waitUntil("chat connected", () -> chat().contains("* Connected to social"));

        // The :smile: shortcode is sent as typed, and bob receives it that way; alice's own chat
        // shows it converted to an emoji character.
        say("hello :smile: " + tag);
        waitUntil("bob hears alice", () -> bob.heard("alice", "hello :smile: " + tag));
        waitUntil("echo as emoji", () -> chat().contains("alice: hello \uD83D\uDE0A " + tag));
        // Sending clears the input field.
        assertEquals("", fx(() -> this.<TextField>node("#chatInput").getText()));

        bob.say("hi " + tag);
        waitUntil("alice hears bob", () -> chat().contains("bob: hi " + tag));
    }

    @Test
    void blankChatIsNotSentAndIgnoredUsersAreHidden() throws Exception {
        // The ignore list is kept in the user's saved settings, so it is undone in finally even
        // when the test fails.
        UserSettings.load().addIgnored("carol");
        try {
            bob = new Peer("bob");
            carol = new Peer("carol");
            stage = startClient();
            login(stage, "alice", "alice-pass", "alice");
            waitUntil("chat connected", () -> chat().contains("* Connected to social"));

            // The blank line is sent before the tagged one, so by the time bob has the tagged
            // line, a sent blank line would already be in his list.
            say("   ");
            say("after blank " + tag);
            waitUntil("bob hears alice", () -> bob.heard("alice", "after blank " + tag));
            assertFalse(bob.heard.stream().anyMatch(m -> "alice".equals(m.getSender()) && m.getContent().isBlank()));

            carol.say("from carol " + tag);
            // Carol receives her own line, so the server did broadcast it; alice's chat must still
            // leave it out.
            waitUntil("carol's line sent", () -> carol.heard("carol", "from carol " + tag));
            bob.say("from bob " + tag);
            // Bob's line was sent after carol's, so once it shows, carol's line has had its chance
            // to arrive as well.
            waitUntil("bob's line", () -> chat().contains("bob: from bob " + tag));
            assertFalse(chat().contains("from carol " + tag));
        } finally {
            UserSettings.load().removeIgnored("carol");
        }
    }

    @Test
    void createRoomRefusesAGameNotInstalledThenCreatesAndJoins() throws Exception {
        // With no saved last room, the create form opens empty, which the first checks below
        // depend on.
        Files.deleteIfExists(PGN_DIR.resolve("last-room.json"));
        register(GameDefinition.AOE1, "Data");
        stage = startClient();
        login(stage, "alice", "alice-pass", "alice");
        waitUntil("create enabled", () -> !node("#createRoomButton").isDisabled());

        // Create stays disabled until a title (not just blanks) and a game are set.
        DialogPane form = openCreateDialog();
        Node create = fx(() -> createButton(form));
        fxRun(() -> field(form).setText("Created " + tag));
        assertTrue(fx(create::isDisabled));
        // aoe2 can be chosen even though only aoe1 is installed; the install check happens only on
        // Create.
        fxRun(() -> gameCombo(form).setValue("Age of Empires II"));
        assertFalse(fx(create::isDisabled));
        fxRun(() -> field(form).setText("   "));
        assertTrue(fx(create::isDisabled));
        fxRun(() -> field(form).setText("Created " + tag));
        // The mod list fills in after a game is chosen, so the test waits for the entry before
        // selecting it.
        waitUntil("mods loaded", () -> combo(form, "No mod").getItems().contains("Forgotten Maps v1.2"));
        fxRun(() -> {
            combo(form, "No mod").setValue("Forgotten Maps v1.2");
            players(form).getValueFactory().setValue(6);
        });
        press(form, "Create");
        // Creating a room for a game that is not installed opens a warning instead of a room.
        assertEquals("Age of Empires II is not installed or incomplete", fx(dialog("Game Not Configured")::getHeaderText));
        answer("Game Not Configured", "Cancel");
        assertNull(roomWindow());

        DialogPane again = openCreateDialog();
        // The reopened form holds the last values: title, game, player count, patch and mod. The
        // patch combo is found by its loading prompt text.
        waitUntil("last values", () -> ("Created " + tag).equals(field(again).getText())
                && "Age of Empires II".equals(gameCombo(again).getValue()) && !createButton(again).isDisabled()
                && players(again).getValue() == 6 && "PGN 1.0 \u2014 Conquerors".equals(combo(again, "Loading patches...").getValue())
                && "Forgotten Maps v1.2".equals(combo(again, "No mod").getValue()));
        // Switching to aoe1 and ticking Rated fills in that game's ladder by itself.
        fxRun(() -> {
            gameCombo(again).setValue("Age of Empires");
            ((CheckBox) again.lookupAll(".check-box").stream()
                    .filter(n -> "Rated game".equals(((CheckBox) n).getText())).findFirst().orElseThrow()).setSelected(true);
        });
        waitUntil("ladder of the game", () -> "AoE Classic 1v1".equals(combo(again, "Select ladder...").getValue()));
        press(again, "Create");
        waitUntil("room window", () -> ("Created " + tag).equals(roomTitle()));
        GameRoom created = waitFor("room in list", () -> row("Created " + tag));
        // The server's copy of the room must name alice as host, aoe1 as the game, and the chosen
        // ladder.
        assertEquals(List.of("alice", "aoe1"), List.of(created.getHostUsername(), created.getGameType()));
        assertEquals("AoE Classic 1v1", created.getLadderName());

        // While alice is in a room, the create button only prints a chat notice.
        later(() -> button(stage, "Create room").fire());
        waitUntil("already in a room", () -> chat().contains("You are already in a room. Leave it first."));
    }

    @Test
    void doubleClickJoinsARoomAndOpensItsWindow() throws Exception {
        register(GameDefinition.AOE1, "Data");
        bob = new Peer("bob");
        String id = bob.createRoom("Joined " + tag, "aoe1");
        stage = startClient();
        login(stage, "alice", "alice-pass", "alice");

        waitFor("room", () -> row("Joined " + tag));
        // A primary-button click event with a click count of 2, fired on the table while the row
        // is selected, is handled as a join.
        later(() -> {
            TableView<GameRoom> table = node("#roomsTable");
            table.getSelectionModel().select(row("Joined " + tag));
            Event.fireEvent(table, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
        });
        waitUntil("room window", () -> ("Joined " + tag).equals(roomTitle()));
        // Checked over REST from bob's side, off the FX thread.
        serverShows("alice in the room", () -> bob.players(id).contains("alice"));
    }

    @Test
    void joinRefusesRunningGamesAndAsksBeforeLeavingAnotherRoom() throws Exception {
        register(GameDefinition.AOE1, "Data");
        bob = new Peer("bob");
        String running = bob.createRoom("Running " + tag, "aoe1");
        // Bob marks ready and then starts the first room, so it is listed as IN_GAME.
        bob.rts.send("/app/room/" + running + "/ready", Map.of("username", "bob"));
        serverShows("bob ready", () -> bob.room(running).getPlayers().getFirst().isReady());
        bob.rts.send("/app/room/" + running + "/start", Map.of());
        String first = bob.createRoom("First " + tag, "aoe1");
        String second = bob.createRoom("Second " + tag, "aoe1");
        stage = startClient();
        login(stage, "alice", "alice-pass", "alice");

        waitUntil("running", () -> row("Running " + tag) != null && "IN_GAME".equals(row("Running " + tag).getStatus()));
        join("Running " + tag);
        // Joining a running room only prints a notice and opens no window.
        waitUntil("refused", () -> chat().contains("* Game already in progress"));
        assertNull(roomWindow());

        join("First " + tag);
        serverShows("in first", () -> bob.players(first).contains("alice"));
        join("Second " + tag);
        // Answering No keeps alice in the first room; the second try answers Yes and moves her.
        answer("Leave current room and join this one?", "No");
        join("Second " + tag);
        answer("Leave current room and join this one?", "Yes");
        // The server must list alice in the second room and no longer in the first.
        serverShows("moved", () -> bob.players(second).contains("alice") && !bob.players(first).contains("alice"));
        waitUntil("second room's window", () -> ("Second " + tag).equals(roomTitle()));
    }

    @Test
    void logoutClosesTheRoomAndShowsLoginWithoutAutoLogin() throws Exception {
        // Saves the credentials with remember and auto-login switched on, so startClient logs in
        // by itself; the original file is written back in finally.
        UserSettings settings = UserSettings.load();
        String saved = Files.readString(PGN_DIR.resolve("settings.json"));
        settings.setRememberEmail(true);
        settings.setRememberPassword(true);
        settings.setAutoLogin(true);
        settings.setSavedEmail("alice");
        settings.setSavedPassword(CredentialEncryptor.encrypt("alice-pass"));
        settings.save();
        try {
            register(GameDefinition.AOE1, "Data");
            bob = new Peer("bob");
            String id = bob.createRoom("Logout " + tag, "aoe1");
            stage = startClient();
            waitUntil("auto-login", () -> stage.getTitle().endsWith("Lobby - alice"));
            join("Logout " + tag);
            waitUntil("room window", () -> ("Logout " + tag).equals(roomTitle()));
            serverShows("in room", () -> bob.players(id).contains("alice"));

            later(() -> button(stage, "Logout").fire());
            // Answering No keeps the lobby open.
            answer("Are you sure you want to log out?", "No");
            assertTrue(fx(stage::getTitle).endsWith("Lobby - alice"));
            // Logging out must close the room window and remove alice from the room on the server.
            logout();
            assertNull(roomWindow());
            serverShows("left the room", () -> !bob.players(id).contains("alice"));
            waitUntil("server status", () -> text("#statusLabel").startsWith("Server: "));
            Thread.sleep(2000); // an auto-login would have left the login screen by now
            assertTrue(fx(stage::getTitle).endsWith("Login"), fx(stage::getTitle));
        } finally {
            Files.writeString(PGN_DIR.resolve("settings.json"), saved);
        }
    }

    // ── Helpers ──

    private <T extends Node> T node(String id) {
        return node(stage, id);
    }

    private String text(String id) {
        return fx(() -> this.<Label>node(id).getText());
    }

    private String chat() {
        return fx(() -> this.<TextArea>node("#chatArea").getText());
    }

    private List<GameRoom> rows() {
        return fx(() -> List.copyOf(this.<TableView<GameRoom>>node("#roomsTable").getItems()));
    }

    private GameRoom row(String title) {
        // First row with exactly this title, or null, searched in a copy of the table items.
        return rows().stream().filter(r -> title.equals(r.getTitle())).findFirst().orElse(null);
    }

    private List<String> cells(GameRoom room) {
        TableView<GameRoom> table = node("#roomsTable");
        int index = table.getItems().indexOf(room);
        // String.valueOf turns an empty cell into the text "null" rather than throwing.
        return table.getColumns().stream().map(c -> String.valueOf(c.getCellData(index))).toList();
    }

    private void say(String text) {
        fxRun(() -> {
            // Sets the text and fires the field's action event, as pressing Enter would.
            TextField input = node("#chatInput");
            input.setText(text);
            input.fireEvent(new ActionEvent());
        });
    }

    /** Selects the room in the table and presses Join. */
    private void join(String title) {
        // Waits for the row first, so the deferred selection below can find it.
        waitFor("room " + title, () -> row(title));
        later(() -> {
            this.<TableView<GameRoom>>node("#roomsTable").getSelectionModel().select(row(title));
            button(stage, "Join").fire();
        });
    }

    /** Presses a button of the dialog and waits until it has closed. */
    private static void answer(String dialogText, String buttonText) {
        DialogPane pane = dialog(dialogText);
        // The dialog's window is taken before the press, so its closing can be awaited afterwards.
        Window window = fx(() -> pane.getScene().getWindow());
        press(pane, buttonText);
        waitUntil("dialog closed", () -> !window.isShowing());
    }

    private void logout() {
        // Answers Yes and waits until the stage title shows the login screen.
        later(() -> button(stage, "Logout").fire());
        answer("Are you sure you want to log out?", "Yes");
        waitUntil("login screen", () -> stage.getTitle().endsWith("Login"));
    }

    private DialogPane openCreateDialog() {
        later(() -> button(stage, "Create room").fire());
        return dialog("Create a new game room");
    }

    private static Node createButton(DialogPane pane) {
        // The Create button type is matched by its text and mapped to its node, so the node's
        // disabled state can be read.
        return pane.lookupButton(pane.getButtonTypes().stream().filter(b -> b.getText().equals("Create")).findFirst().orElseThrow());
    }

    private static TextField field(DialogPane pane) {
        return (TextField) pane.lookupAll(".text-field").stream()
                .filter(n -> n instanceof TextField t && "Room name".equals(t.getPromptText())).findFirst().orElseThrow();
    }

    private static ComboBox<String> gameCombo(DialogPane pane) {
        return combo(pane, "Select a game...");
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<String> combo(DialogPane pane, String prompt) {
        return (ComboBox<String>) pane.lookupAll(".combo-box").stream()
                .filter(n -> prompt.equals(((ComboBox<?>) n).getPromptText())).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static Spinner<Integer> players(DialogPane pane) {
        // lookup returns the first spinner in the form, which is the player count.
        return (Spinner<Integer>) pane.lookup(".spinner");
    }

    private static Button button(Window window, String text) {
        // Throws when no button with this exact text is in the window.
        return (Button) window.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> n instanceof Button b && text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static Stage roomWindow() {
        // Returns null when no room window is showing.
        return fx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage s && "PGN - Game Room".equals(s.getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null));
    }

    /** The title shown in the open room window, or null. */
    private static String roomTitle() {
        Stage room = roomWindow();
        return room == null ? null : fx(() -> ((Label) room.getScene().lookup("#roomTitleLabel")).getText());
    }

    /** Polls off the FX thread, for checks that ask the server. */
    private static void serverShows(String what, BooleanSupplier condition) throws InterruptedException {
        // 20 s deadline with polling every 100 ms. The conditions make blocking REST calls, which
        // is why this loop runs on the test thread.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** Registers a game folder as Settings -> Games does, with the given sub-folders in it. */
    private static void register(GameDefinition game, String... folders) throws Exception {
        // The folders sit in a games directory next to the PGN directory, one per game id, and are
        // created if missing.
        Path dir = PGN_DIR.resolveSibling("games").resolve(game.id());
        Files.createDirectories(dir);
        // In these tests aoe1 with a Data folder counts as installed, while an aoe2 folder with no
        // sub-folders is detected but needs setup.
        for (String folder : folders) Files.createDirectories(dir.resolve(folder));
        new GameRegistry().registerManual(game, dir);
    }

    /** A second user on its own sockets, built from the client's classes. */
    private static final class Peer {
        final String name;
        final AuthService auth;
        final StompService rts;
        final StompService common;
        final PgnApiClient api;
        /**
         * Lobby chat messages received; they are added from the STOMP thread and read from the
         * test thread.
         */
        final List<ChatMessage> heard = new CopyOnWriteArrayList<>();
        /**
         * Ids of the rooms this peer created, which close() leaves again.
         */
        final List<String> created = new ArrayList<>();

        Peer(String name) throws Exception {
            this.name = name;
            ClientConfig config = ClientConfig.load();
            auth = new AuthService(config);
            // Logs in with the name-pass password of the test accounts and waits up to 15 s.
            auth.login(name, name + "-pass").get(15, TimeUnit.SECONDS);
            // The token is read on every use, so the sockets and the REST client send whatever
            // access token auth holds at that moment.
            Supplier<String> token = () -> auth.getCurrentToken().accessToken();
            // Room actions go over the rts endpoint and chat over the common one; both are
            // connected before the constructor returns.
            rts = new StompService(config, "ws://localhost:7021/ws/rts", name + "-rts", token);
            rts.connect().get(15, TimeUnit.SECONDS);
            common = new StompService(config, "ws://localhost:7021/ws/common", name + "-common", token);
            common.connect().get(15, TimeUnit.SECONDS);
            common.subscribe("/topic/lobby/chat", ChatMessage.class, heard::add);
            api = new PgnApiClient(config);
            api.setTokenSupplier(token);
        }

        /** The server's rooms over REST (pushed lists may arrive out of order). */
        List<GameRoom> rooms() {
            // join blocks until the REST call completes.
            return api.getRooms().join();
        }

        /**
         * Sends the create over STOMP, then polls REST until a room with this title appears and
         * takes its id, so two rooms sharing a title would return whichever is listed first.
         */
        String createRoom(String title, String game) throws InterruptedException {
            GameRoom room = new GameRoom();
            room.setTitle(title);
            room.setGameType(game);
            // Four seats, which the rooms table shows as 1/4 while only the host is inside.
            room.setMaxPlayers(4);
            rts.send("/app/lobby/create", room);
            serverShows("room " + title, () -> rooms().stream().anyMatch(r -> title.equals(r.getTitle())));
            String id = rooms().stream().filter(r -> title.equals(r.getTitle())).findFirst().orElseThrow().getId();
            created.add(id);
            return id;
        }

        GameRoom room(String id) {
            return rooms().stream().filter(r -> id.equals(r.getId())).findFirst().orElse(null);
        }

        List<String> players(String id) {
            GameRoom room = room(id);
            // Returns an empty list when the server lists no room with this id.
            return room == null ? List.of() : room.getPlayers().stream().map(p -> p.getUsername()).toList();
        }

        void say(String text) {
            ChatMessage message = new ChatMessage();
            message.setContent(text);
            message.setType("CHAT");
            common.send("/app/lobby/chat", message);
        }

        boolean heard(String sender, String content) {
            return heard.stream().anyMatch(m -> sender.equals(m.getSender()) && content.equals(m.getContent()));
        }

        void close() {
            // Leaves each created room while rts is still connected, then shuts down the sockets,
            // auth and the REST client.
            for (String id : created) rts.send("/app/room/" + id + "/leave", Map.of("username", name));
            rts.shutdown();
            common.shutdown();
            auth.shutdown();
            api.shutdown();
        }
    }
}
