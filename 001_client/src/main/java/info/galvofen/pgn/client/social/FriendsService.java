/*
 * Keeps the client's friend roster, pending friend requests and friends-of-friends in game in step
 * with the server over STOMP. subscribe registers four inbound handlers and asks for a presence
 * sync. Each handler hands its work to the JavaFX application thread, where it updates friendsMap
 * and then rebuilds the sorted friendsList from it through refreshList. Outbound methods send
 * small key-value maps to /app destinations. Those that remove a friend, block a user or change an
 * alias or group also change the local map at once, without waiting for a server event.
 */
package info.galvofen.pgn.client.social;

import info.galvofen.pgn.client.network.StompService;
import info.galvofen.pgn.client.settings.AlertService;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side friends service. Subscribes to WebSocket topics for real-time
 * friend presence, private chat, and friend requests.
 */
public class FriendsService {

    private static final Logger log = LoggerFactory.getLogger(FriendsService.class);

    private final StompService stompService;
    private final AlertService alertService;
    private final String myUserId;

    /**
     * Source of truth for the roster, keyed by friend id; a second entry for the same id replaces
     * the first, so each friend appears once in friendsList.
     */
    private final Map<String, FriendEntry> friendsMap = new ConcurrentHashMap<>();
    /**
     * Derived view that is never edited item by item, only replaced whole by refreshList, so any
     * change must go into friendsMap first or it is lost on the next refresh.
     */
    private final ObservableList<FriendEntry> friendsList = FXCollections.observableArrayList();
    /**
     * This class only adds to it, on FRIEND_REQUEST events; acceptRequest and declineRequest leave
     * it unchanged.
     */
    private final ObservableList<FriendRequest> pendingRequests = FXCollections.observableArrayList();
    /**
     * Replaced whole by each friends-of-friends batch, holding only the entries that report a game
     * in progress.
     */
    private final ObservableList<FriendOfFriend> friendsOfFriendsPlaying = FXCollections.observableArrayList();

    /**
     * One listener each: a later setter call replaces the earlier one, and while null, events are
     * handled locally only.
     */
    private Consumer<PrivateMessage> messageHandler;
    private Consumer<FriendEvent> eventHandler;

    public FriendsService(StompService stompService, AlertService alertService, String myUserId) {
        this.stompService = stompService;
        this.alertService = alertService;
        this.myUserId = myUserId;
    }

    /** Subscribe to friends-related WebSocket topics. Call after STOMP connects. */
    public void subscribe() {
        // Without a live connection nothing is registered and no sync is requested, so subscribe
        // has to be called again once connected.
        if (stompService == null || !stompService.isConnected()) {
            log.warn("Cannot subscribe to friends - not connected");
            return;
        }

        // The four queues are subscribed before the sync request below is sent, so a reply
        // delivered on one of them already has its handler in place.
        stompService.subscribe("/user/queue/friends", FriendEvent.class, this::handleFriendEvent);
        stompService.subscribe("/user/queue/chat", PrivateMessage.class, this::handlePrivateMessage);
        stompService.subscribe("/user/queue/presence", FriendEntry[].class, this::handlePresenceBatch);
        stompService.subscribe("/user/queue/fof-playing", FriendOfFriend[].class, this::handleFoFBatch);

        // Request full presence sync
        stompService.send("/app/friends/sync", Map.of("userId", myUserId));

        log.info("Subscribed to friends topics");
    }

    // ── Outbound actions ──

    public void sendFriendRequest(String targetUsername, String message) {
        // Map.of rejects null values, so a missing message is sent as an empty string, as are a
        // cleared alias and group. The other outbound calls pass their arguments straight into
        // Map.of and need them non-null.
        stompService.send("/app/friends/request", Map.of(
                "targetUsername", targetUsername,
                "message", message != null ? message : ""));
        log.info("Friend request sent to: {}", targetUsername);
    }

    public void acceptRequest(String requestId) {
        stompService.send("/app/friends/accept", Map.of("requestId", requestId));
    }

    public void declineRequest(String requestId) {
        stompService.send("/app/friends/decline", Map.of("requestId", requestId));
    }

    public void removeFriend(String friendId) {
        stompService.send("/app/friends/remove", Map.of("friendId", friendId));
        // The local entry is dropped at once, so the list changes before any server answer; a
        // later presence batch replaces the whole map with whatever it carries.
        friendsMap.remove(friendId);
        refreshList();
    }

    public void blockUser(String userId) {
        stompService.send("/app/friends/block", Map.of("userId", userId));
        friendsMap.remove(userId);
        refreshList();
    }

    public void sendMessage(String toUserId, String content) {
        stompService.send("/app/chat/private/" + toUserId, Map.of(
                "content", content, "fromUserId", myUserId));
    }

    public void sendTypingIndicator(String toUserId) {
        stompService.send("/app/chat/typing/" + toUserId, Map.of("fromUserId", myUserId));
    }

    public void changePresence(UserPresence presence) {
        stompService.send("/app/presence/change", Map.of("userId", myUserId, "presence", presence.name()));
    }

    public void setStatusMessage(String message) {
        stompService.send("/app/presence/status-message", Map.of("userId", myUserId, "statusMessage", message));
    }

    public void setAlias(String friendId, String alias) {
        stompService.send("/app/friends/alias", Map.of("friendId", friendId, "alias", alias != null ? alias : ""));
        FriendEntry friend = friendsMap.get(friendId);
        // The local entry keeps the alias as given, null included, while the server is sent an
        // empty string in that case.
        if (friend != null) { friend.setAlias(alias); refreshList(); }
    }

    public void moveToGroup(String friendId, String groupName) {
        stompService.send("/app/friends/group", Map.of("friendId", friendId, "groupName", groupName != null ? groupName : ""));
        FriendEntry friend = friendsMap.get(friendId);
        if (friend != null) { friend.setGroupName(groupName); refreshList(); }
    }

    // ── Event handlers ──

    public void setMessageHandler(Consumer<PrivateMessage> handler) { this.messageHandler = handler; }
    public void setEventHandler(Consumer<FriendEvent> handler) { this.eventHandler = handler; }
    public ObservableList<FriendEntry> getFriendsList() { return friendsList; }
    public ObservableList<FriendRequest> getPendingRequests() { return pendingRequests; }
    public ObservableList<FriendOfFriend> getFriendsOfFriendsPlaying() { return friendsOfFriendsPlaying; }
    public FriendEntry getFriend(String userId) { return friendsMap.get(userId); }

    // ── Internal message handling ──

    private void handleFoFBatch(FriendOfFriend[] fofs) {
        // Work is posted with Platform.runLater so the observable lists are only changed on the
        // JavaFX application thread, as bound controls require.
        Platform.runLater(() -> {
            // For example, a batch of five entries where two report isPlayingGame leaves a list of
            // two.
            friendsOfFriendsPlaying.setAll(
                    Arrays.stream(fofs)
                            .filter(FriendOfFriend::isPlayingGame)
                            .toList());
            log.info("Friends-of-friends playing: {} users", friendsOfFriendsPlaying.size());
        });
    }

    private void handlePresenceBatch(FriendEntry[] friends) {
        Platform.runLater(() -> {
            // A batch is a full snapshot: friends missing from it are dropped, not carried over
            // from the previous state.
            friendsMap.clear();
            for (FriendEntry f : friends) {
                friendsMap.put(f.getFriendId(), f);
            }
            refreshList();
            log.info("Presence batch received: {} friends", friends.length);
        });
    }

    private void handleFriendEvent(FriendEvent event) {
        Platform.runLater(() -> {
            // Types outside these cases change nothing locally but are still passed to
            // eventHandler below.
            switch (event.getType()) {
                case "FRIEND_ONLINE" -> {
                    updateFriend(event.getFriend());
                    // The alert fires even when the event carries no friend, in which case
                    // updateFriend leaves the roster unchanged.
                    alertService.fireEvent("Friend Online");
                }
                case "FRIEND_OFFLINE" -> {
                    // Offline events are looked up by user id and the existing entry is edited in
                    // place, with game and room cleared; unknown ids are ignored.
                    FriendEntry f = friendsMap.get(event.getUserId());
                    if (f != null) {
                        f.setPresence(UserPresence.OFFLINE);
                        f.setCurrentGame(null);
                        f.setCurrentRoomId(null);
                        refreshList();
                    }
                }
                case "PRESENCE_CHANGE", "STATUS_MESSAGE", "GAME_STATUS", "PROFILE_UPDATE" ->
                        updateFriend(event.getFriend());
                case "FRIEND_REQUEST" -> {
                    if (event.getRequest() != null) {
                        pendingRequests.add(event.getRequest());
                        alertService.fireEvent("Instant Message");
                    }
                }
                case "FRIEND_ACCEPTED" -> {
                    if (event.getFriend() != null) {
                        friendsMap.put(event.getFriend().getFriendId(), event.getFriend());
                        refreshList();
                    }
                }
                case "FRIEND_REMOVED" -> {
                    friendsMap.remove(event.getUserId());
                    refreshList();
                }
            }
            // Called after the local state has changed, so a listener reading getFriendsList sees
            // the updated roster.
            if (eventHandler != null) eventHandler.accept(event);
        });
    }

    private void handlePrivateMessage(PrivateMessage msg) {
        Platform.runLater(() -> {
            // Every private message triggers the alert, whether or not a message handler is set.
            alertService.fireEvent("Instant Message");
            if (messageHandler != null) messageHandler.accept(msg);
        });
    }

    private void updateFriend(FriendEntry updated) {
        // A null payload would fail on getFriendId, so it is skipped.
        if (updated == null) return;
        friendsMap.put(updated.getFriendId(), updated);
        refreshList();
    }

    private void refreshList() {
        // Sort keys in order: online before offline (false sorts before true for the negated
        // flag), then PLAYING_GAME before other states, then group name with no group treated as
        // "zzz", then display name ignoring case. Example: an online ungrouped friend sorts above
        // an offline friend in group "A".
        List<FriendEntry> sorted = friendsMap.values().stream()
                .sorted(Comparator.comparing((FriendEntry f) -> !f.isOnline())
                        .thenComparing(f -> f.getPresence() == UserPresence.PLAYING_GAME ? 0 : 1)
                        .thenComparing(f -> f.getGroupName() != null ? f.getGroupName() : "zzz")
                        .thenComparing(FriendEntry::getDisplayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        friendsList.setAll(sorted);
    }
}
