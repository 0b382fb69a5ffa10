/*
 * Drives the client's friends panel and its popup alerts end to end, with other users played by
 * extra STOMP sessions. friendsOf logs a real client in and opens the panel. online opens a
 * session for another user whose friend and chat queues feed one list that tests poll. Each test
 * acts on one side and waits for the effect on the other, such as a nickname the server keeps, a
 * chat tab opening, or a popup owned by the client's stage. Tests that check popups save alert
 * settings before the client starts, and close shuts every extra session and logs the client out.
 */
package info.galvofen.pgn.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.galvofen.pgn.client.app.ClientConfig;
import info.galvofen.pgn.client.auth.AuthService;
import info.galvofen.pgn.client.auth.TokenInfo;
import info.galvofen.pgn.client.network.StompService;
import info.galvofen.pgn.client.network.model.GameRoom;
import info.galvofen.pgn.client.network.model.RoomPlayer;
import info.galvofen.pgn.client.settings.AlertSettings;
import info.galvofen.pgn.client.social.FriendEntry;
import info.galvofen.pgn.client.social.FriendEvent;
import info.galvofen.pgn.client.social.FriendsPanel;
import info.galvofen.pgn.client.social.PrivateMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 23 (friends panel) and 24 (alerts), with the other side played by sessions of the client's own services. */
class FriendsAndAlertsTest extends ClientTestSupport {

    /**
     * The client window under test; it stays null if a test fails before friendsOf, and close then
     * skips the logout.
     */
    private Stage stage;
    /**
     * Sessions made by online, shut down in close whether or not the test passed.
     */
    private final List<StompService> others = new ArrayList<>();

    /** Another user online on /ws/common; what reaches its friend and chat queues lands in got. */
    private record Other(StompService stomp, List<Object> got) {
        void send(String destination, Object body) { stomp.send(destination, body); }
    }

    @AfterEach
    void close() {
        // Other sessions are shut first. The client logs out only while its title still shows the
        // lobby, since a login screen has nothing to log out of.
        others.forEach(StompService::shutdown);
        if (stage == null) return;
        if (fx(stage::getTitle).contains("Lobby")) {
            // Fired through later, as Logout raises a confirmation dialog that press answers next.
            later(() -> button(stage.getScene().getRoot(), "Logout").fire());
            press(dialog("Are you sure you want to log out?"), "Yes");
            waitUntil("login screen", () -> !stage.getTitle().contains("Lobby"));
        }
        fxRun(stage::close);
    }

    @Test
    void friendsPanelListsPresenceSearchesAndChats() throws Exception {
        FriendsPanel panel = friendsOf("bob");
        // Waits until alice is listed, before any presence change happens.
        entry(panel, "alice");
        Other carol = online("carol");
        waitUntil("carol online", () -> entry(panel, "carol").isOnline());
        List<FriendEntry> shown = fx(() -> List.copyOf(list(panel).getItems()));
        // Online friends must come first: no entry may be online right after an offline one. For
        // [online, offline, offline] no pair fails; for [offline, online] the pair at i=1 fails.
        // The list's text becomes the failure message.
        assertTrue(IntStream.range(1, shown.size()).noneMatch(i -> !shown.get(i - 1).isOnline() && shown.get(i).isOnline()), shown.toString());
        // The "N online" label must count exactly the online entries shown; two online entries
        // give "2 online".
        assertEquals(shown.stream().filter(FriendEntry::isOnline).count() + " online", fx(() -> onlineCount(panel)));

        // Upper-case search text still leaves carol as the only match, so the filter ignores case.
        fxRun(() -> ((TextField) panel.lookup(".text-field")).setText("CAR"));
        assertEquals(List.of("carol"), fx(() -> list(panel).getItems().stream().map(FriendEntry::getUsername).toList()));
        // Clearing the search brings back the full list for the chat steps.
        fxRun(() -> ((TextField) panel.lookup(".text-field")).setText(""));

        // u1002 is bob's user id, the same id that the typing event and the reply below carry; a
        // private message to it opens a tab named after the sender.
        carol.send("/app/chat/private/u1002", Map.of("content", "hi bob"));
        Tab tab = waitFor("chat tab", () -> chatTabs(panel).getTabs().stream().filter(t -> t.getText().equals("carol")).findFirst().orElse(null));
        waitUntil("message shown", () -> chatText(tab).contains("carol: hi bob"));

        // The first text field inside the chat tab is its input.
        TextField input = fx(() -> (TextField) tab.getContent().lookup(".text-field"));
        fxRun(() -> input.setText("hey carol"));
        // Setting the text alone, before anything is sent, must reach carol as a TYPING event from
        // bob's id.
        waitUntil("typing indicator", () -> event(carol, "TYPING") != null && "u1002".equals(event(carol, "TYPING").getUserId()));
        // An ActionEvent is what pressing Enter in the field raises, so this sends the line.
        fxRun(() -> input.fireEvent(new ActionEvent()));
        waitUntil("reply delivered", () -> carol.got().stream().anyMatch(m -> m instanceof PrivateMessage p
                && p.getContent().equals("hey carol") && p.getFromUserId().equals("u1002")));
        // The sender's own line is shown locally with the "Me" prefix.
        assertTrue(chatText(tab).contains("Me: hey carol"));
    }

    @Test
    void nicknameAndGroupAreKeptByTheServerAndRemoveDropsTheFriend() throws Exception {
        FriendsPanel panel = friendsOf("bob");
        Other carol = online("carol");
        menu(panel, "carol", "Set Nickname");
        answer("Set a nickname for carol", "Cee");
        // The nickname becomes the display name once the server echoes the change.
        waitUntil("nickname", () -> "Cee".equals(entry(panel, "carol").getDisplayName()));
        menu(panel, "carol", "Move to Group");
        // The group prompt now names the friend by the new nickname.
        answer("Enter group name for Cee", "Clan");
        waitUntil("group", () -> "Clan".equals(entry(panel, "carol").getGroupName()));

        // A presence change brings carol's entry as the server has it
        carol.send("/app/presence/change", Map.of("presence", "AWAY"));
        waitUntil("server's entry", () -> entry(panel, "carol").getPresence().name().equals("AWAY"));
        // Both values survive the server's copy replacing the entry, so the server stored them.
        assertEquals("Cee", fx(() -> entry(panel, "carol").getDisplayName()));
        assertEquals("Clan", fx(() -> entry(panel, "carol").getGroupName()));

        // Blank answers clear them
        menu(panel, "carol", "Set Nickname");
        // A space-only nickname counts as blank, and the display name falls back to the username.
        answer("Set a nickname for carol", " ");
        waitUntil("nickname cleared", () -> "carol".equals(entry(panel, "carol").getDisplayName()));
        menu(panel, "carol", "Move to Group");
        // An empty group leaves the entry with no group at all (null), not an empty name.
        answer("Enter group name for carol", "");
        waitUntil("group cleared", () -> entry(panel, "carol").getGroupName() == null);

        menu(panel, "carol", "Remove Friend");
        // Removal asks for confirmation, which press answers.
        press(dialog("Remove carol from your friends list?"), "Yes");
        waitUntil("carol removed", () -> list(panel).getItems().stream().noneMatch(f -> f.getUsername().equals("carol")));
        // The removed friend is told through a FRIEND_REMOVED event on her queue.
        waitUntil("carol told", () -> event(carol, "FRIEND_REMOVED") != null);

        // Befriend again through another session of bob
        online("bob").send("/app/friends/request", Map.of("targetUsername", "carol", "message", ""));
        // Carol accepts with the id from the request she received; waitFor blocks until that
        // request event arrives.
        carol.send("/app/friends/accept", Map.of("requestId", waitFor("request", () -> event(carol, "FRIEND_REQUEST")).getRequest().getId()));
        // Waits until carol is back in bob's list, where other tests here look for her.
        entry(panel, "carol");
    }

    @Test
    void addFriendSendsARequestAndBlockRemovesTheFriend() throws Exception {
        // Both popups are turned on and saved before friendsOf starts the client.
        setAlerts(true, true);
        FriendsPanel panel = friendsOf("carol");
        Other alice = online("alice");

        // Job 24: an incoming friend request alerts as an instant message
        alice.send("/app/friends/request", Map.of("targetUsername", "carol", "message", "hello"));
        // Alice's request must raise the popup labelled for an instant message.
        popup("Instant Message");

        // Fired through later, as "+" opens the username prompt that answer fills.
        later(() -> button(panel, "+").fire());
        answer("Enter the username of the person you want to add", "alice");
        FriendEvent request = waitFor("request", () -> event(alice, "FRIEND_REQUEST"));
        // The request that carol sent reaches alice with carol as its sender.
        assertEquals("carol", request.getRequest().getFromUsername());
        alice.send("/app/friends/accept", Map.of("requestId", request.getRequest().getId()));
        // Once alice accepts, she appears in carol's list.
        entry(panel, "alice");

        // Blocking asks nothing here; alice leaves the list and is told as for a removal.
        menu(panel, "alice", "Block User");
        waitUntil("alice gone", () -> list(panel).getItems().stream().noneMatch(f -> f.getUsername().equals("alice")));
        waitUntil("alice told", () -> event(alice, "FRIEND_REMOVED") != null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void joinGameOpensTheFriendsRoom() throws Exception {
        FriendsPanel panel = friendsOf("bob");
        Other carol = online("carol");
        // A thread-safe list, since the subscription callback may add room arrays while the test
        // reads them.
        List<GameRoom[]> lists = new CopyOnWriteArrayList<>();
        carol.stomp().subscribe("/topic/lobby/rooms", GameRoom[].class, lists::add);
        GameRoom wanted = new GameRoom();
        // nanoTime makes the title unique, so an older room with the same title cannot match.
        wanted.setTitle("Friend game " + System.nanoTime());
        wanted.setGameType("chess");
        wanted.setMaxPlayers(2);
        // Spectators must be allowed, because bob ends up in the spectators list below.
        wanted.setSpectatorAllowed(true);
        carol.send("/app/lobby/create", wanted);
        // The id comes from the first listed room that has that title.
        String id = waitFor("room", () -> lists.stream().flatMap(java.util.Arrays::stream)
                .filter(r -> r.getTitle().equals(wanted.getTitle())).map(GameRoom::getId).findFirst().orElse(null));
        // Carol gets ready and starts; bob's panel must then show her playing in that very room.
        carol.send("/app/room/" + id + "/ready", Map.of("username", "carol"));
        carol.send("/app/room/" + id + "/start", Map.of());
        waitUntil("carol playing", () -> entry(panel, "carol").isPlayingGame() && id.equals(entry(panel, "carol").getCurrentRoomId()));

        // Join Game should open the room window for the friend's current room.
        menu(panel, "carol", "Join Game");
        Stage room = waitFor("room window", () -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage s && "PGN - Game Room".equals(s.getTitle()))
                .map(Stage.class::cast).findFirst().orElse(null));
        waitUntil("room shown", () -> wanted.getTitle().equals(((Label) room.getScene().lookup("#roomTitleLabel")).getText()));
        // Bob shows up in the spectators list of that room.
        waitUntil("bob in the room", () -> ((ListView<RoomPlayer>) room.getScene().lookup("#spectatorsList")).getItems()
                .stream().anyMatch(p -> p.getUsername().equals("bob")));
        // Carol closes the room once the check is done.
        carol.send("/app/room/" + id + "/close", Map.of());
    }

    @Test
    void alertsFollowTheAlertSettings() throws Exception {
        // Friend Online popups are on, and Instant Message popups are off.
        setAlerts(true, false);
        FriendsPanel panel = friendsOf("bob");
        // Carol must be listed, though offline, before she connects.
        entry(panel, "carol");

        Other carol = online("carol");
        // Her coming online raises the Friend Online popup.
        Popup popup = popup("Friend Online");
        double x = fx(popup::getX);
        // The popup's x must fall inside the stage's horizontal span, from the stage x to x plus
        // width.
        assertTrue(x >= fx(stage::getX) && x <= fx(stage::getX) + fx(stage::getWidth), "popup at " + x);

        // Instant messages have their popup turned off: the message arrives, no popup shows
        carol.send("/app/chat/private/u1002", Map.of("content", "quiet"));
        waitUntil("message", () -> chatTabs(panel).getTabs().stream().anyMatch(t -> chatText(t).contains("quiet")));
        // An empty run on the FX thread lets work already queued there finish, so a popup raised
        // by the message would exist before the check below.
        fxRun(() -> { });
        assertTrue(fx(() -> findPopup("Instant Message") == null));
    }

    // ── helpers ──

    private static void setAlerts(boolean onlinePopup, boolean messagePopup) {
        // Loads, edits and saves the whole settings, so stored entries for other events are kept.
        AlertSettings settings = AlertSettings.load();
        // Only the middle flag of AlertConfig varies; the other two stay fixed at true and false.
        settings.getEventAlerts().put("Friend Online", new AlertSettings.AlertConfig(true, onlinePopup, false));
        settings.getEventAlerts().put("Instant Message", new AlertSettings.AlertConfig(true, messagePopup, false));
        settings.save();
    }

    /** Logs in through the screens and opens the Friends panel once /ws/common is up. */
    private FriendsPanel friendsOf(String user) {
        // Each call starts a fresh client and keeps it in stage for close.
        stage = startClient();
        login(stage, user, user + "-pass", user);
        Button friends = node(stage, "#friendsButton");
        TabPane tabs = node(stage, "#rightTabPane");
        // Each look that finds no panel fires the Friends button and yields null, so the wait
        // keeps opening it until a tab holds a FriendsPanel.
        FriendsPanel panel = waitFor("friends panel", () -> tabs.getTabs().stream().map(Tab::getContent)
                .filter(FriendsPanel.class::isInstance).map(FriendsPanel.class::cast).findFirst()
                .orElseGet(() -> { friends.fire(); return null; }));
        // Waiting for at least one entry means the list has loaded from the server.
        waitUntil("friends listed", () -> !list(panel).getItems().isEmpty());
        return panel;
    }

    private Other online(String user) throws Exception {
        // AuthService is only used to fetch the token, and it is shut once the token is held.
        AuthService auth = new AuthService(ClientConfig.load());
        TokenInfo token = auth.login(user, user + "-pass").get(15, TimeUnit.SECONDS);
        auth.shutdown();
        // The token supplier hands out the access token from that one login.
        StompService stomp = new StompService(ClientConfig.load(), "ws://localhost:7021/ws/common", user, token::accessToken);
        // Added before connect, so close shuts it even if connecting times out.
        others.add(stomp);
        stomp.connect().get(15, TimeUnit.SECONDS);
        // One thread-safe list for both queues keeps the arrival order across friend events and
        // messages.
        List<Object> got = new CopyOnWriteArrayList<>();
        stomp.subscribe("/user/queue/friends", FriendEvent.class, got::add);
        stomp.subscribe("/user/queue/chat", PrivateMessage.class, got::add);
        return new Other(stomp, got);
    }

    private static FriendEvent event(Other other, String type) {
        // Returns the first event of that type, or null so callers can wait on it.
        return other.got().stream().filter(e -> e instanceof FriendEvent f && type.equals(f.getType()))
                .map(FriendEvent.class::cast).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static ListView<FriendEntry> list(FriendsPanel panel) {
        // The first list view found in the panel is the friends list.
        return (ListView<FriendEntry>) panel.lookup(".list-view");
    }

    private static FriendEntry entry(FriendsPanel panel, String user) {
        // Waits until the user is listed, then returns that entry.
        return waitFor(user + " listed", () -> list(panel).getItems().stream()
                .filter(f -> user.equals(f.getUsername())).findFirst().orElse(null));
    }

    private static TabPane chatTabs(FriendsPanel panel) {
        // The panel's first tab pane holds one tab per chat.
        return (TabPane) panel.lookup(".tab-pane");
    }

    private static String chatText(Tab tab) {
        return fx(() -> ((TextArea) tab.getContent().lookup(".text-area")).getText());
    }

    private static String onlineCount(FriendsPanel panel) {
        // Matches text such as "3 online", and gives null when no label matches.
        return panel.lookupAll(".label").stream().map(n -> ((Label) n).getText())
                .filter(t -> t.matches("\\d+ online")).findFirst().orElse(null);
    }

    private static Button button(Node root, String text) {
        // Throws when no button has that text.
        return (Button) root.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText())).findFirst().orElseThrow();
    }

    /** Fires an item of the friend's context menu as a user picking it would. */
    @SuppressWarnings("unchecked")
    private static void menu(FriendsPanel panel, String user, String item) {
        // Only cells currently showing the user's entry count, since empty cells have a null item;
        // the item is then taken from that cell's context menu.
        MenuItem found = waitFor(item, () -> panel.lookupAll(".list-cell").stream()
                .map(n -> (ListCell<FriendEntry>) n)
                .filter(c -> c.getItem() != null && user.equals(c.getItem().getUsername()) && c.getContextMenu() != null)
                .flatMap(c -> c.getContextMenu().getItems().stream())
                .filter(m -> item.equals(m.getText())).findFirst().orElse(null));
        // Fired through later, since several items open dialogs that are answered afterwards.
        later(found::fire);
    }

    private static void answer(String header, String text) {
        DialogPane pane = dialog(header);
        // Fills the dialog's only text field, and pressing OK submits it.
        fxRun(() -> ((TextField) pane.lookup(".text-field")).setText(text));
        press(pane, "OK");
    }

    private Popup popup(String text) {
        return waitFor("popup " + text, () -> findPopup(text));
    }

    private Popup findPopup(String text) {
        // Only showing popups owned by the client's stage, with a label holding exactly the text,
        // count.
        return Window.getWindows().stream()
                .filter(w -> w instanceof Popup p && p.isShowing() && p.getOwnerWindow() == stage
                        && p.getContent().stream().anyMatch(n -> n instanceof Label l && text.equals(l.getText())))
                .map(Popup.class::cast).findFirst().orElse(null);
    }
}
