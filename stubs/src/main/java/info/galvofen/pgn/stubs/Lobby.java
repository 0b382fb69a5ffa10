// Stand-in for the game-network server's live state over STOMP: rooms, lobby and room chat, friends,
// presence and private messages, all kept in memory.
package info.galvofen.pgn.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.Principal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.Message;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.web.socket.messaging.SessionConnectedEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

@Controller
public class Lobby {

    private static final Logger log = LoggerFactory.getLogger(Lobby.class);
    private static final Set<String> PRESENCES =
            Set.of("ONLINE", "AWAY", "BUSY", "PLAYING_GAME", "DO_NOT_DISTURB", "BE_RIGHT_BACK", "OFFLINE");

    public static class Player {
        public String username;
        public int rating;
        public boolean ready;
    }

    public static class Room {
        public String id;
        public String title;
        public String description;
        public String hostUsername;
        public String gameType;
        public int maxPlayers;
        public List<Player> players = new ArrayList<>();
        public List<Player> spectators = new ArrayList<>();
        public String status = "WAITING";
        public boolean rated;
        public boolean spectatorAllowed;
        public String patchName;
        public String modName;
        public String ladderName;
        private String password;

        /** Only whether the room has a password is shown. */
        public String getPassword() {
            return password == null ? null : "***";
        }
    }

    public record NewRoom(String title, String description, String gameType, int maxPlayers, boolean rated,
                          boolean spectatorAllowed, String password, String patchName, String modName,
                          String ladderName) {}

    public record ChatMessage(String sender, String content, String type, String roomId) {}

    public record FriendEntry(String friendId, String username, String alias, String groupName, String presence,
                              String tier, boolean stealthMode, String currentGame, String currentRoomId,
                              String currentRoomTitle, String statusMessage, String avatarUrl, Instant friendSince) {}

    public record FriendOfFriend(String userId, String username, String mutualFriendUsername, String currentGame,
                                 String currentRoomId, String currentRoomTitle, String presence) {}

    public record FriendRequest(String id, String fromUserId, String fromUsername, String message) {}

    public record FriendEvent(String type, String userId, FriendEntry friend, FriendRequest request) {}

    public record PrivateMessage(String fromUserId, String fromUsername, String content, boolean offline) {}

    private final SimpMessagingTemplate broker;
    private final Data data;
    private final ObjectMapper mapper;

    private final Map<String, Room> rooms = new LinkedHashMap<>();
    /** Last activity (epoch ms) per "roomId/username". */
    private final Map<String, Long> activity = new HashMap<>();

    private final Map<String, Set<String>> friends = new HashMap<>();
    private final Map<String, Instant> friendSince = new HashMap<>();
    private final Map<String, Map<String, String>> aliases = new HashMap<>();
    private final Map<String, Map<String, String>> groups = new HashMap<>();
    private final Map<String, Set<String>> blocked = new HashMap<>();
    private final Map<String, FriendRequest> requests = new LinkedHashMap<>();
    private final Map<String, String> requestTo = new HashMap<>();
    private final Map<String, String> presence = new HashMap<>();
    private final Map<String, String> statusMessages = new HashMap<>();
    private final Map<String, List<PrivateMessage>> offlineMessages = new HashMap<>();
    /** Open /ws/common sessions: session id -> user id. */
    private final Map<String, String> commonSessions = new HashMap<>();

    public Lobby(SimpMessagingTemplate broker, Data data, ObjectMapper mapper) {
        this.broker = broker;
        this.data = data;
        this.mapper = mapper;
        for (Map<String, Object> f : data.friendships) {
            befriend((String) f.get("a"), (String) f.get("b"), Instant.parse((String) f.get("since")));
        }
        for (Data.User u : data.users) {
            if (u.statusMessage() != null) statusMessages.put(u.id(), u.statusMessage());
        }
    }

    // ── REST views ──

    synchronized int roomCount() {
        return rooms.size();
    }

    synchronized JsonNode roomsJson() {
        return mapper.valueToTree(rooms.values());
    }

    synchronized JsonNode roomJson(String id) {
        Room room = rooms.get(id);
        return room == null ? null : mapper.valueToTree(room);
    }

    // ── Connections ──

    @EventListener
    public synchronized void connected(SessionConnectedEvent event) {
        Message<?> connect = (Message<?>) event.getMessage().getHeaders().get(SimpMessageHeaderAccessor.CONNECT_MESSAGE_HEADER);
        Map<String, Object> attributes = connect == null ? null : SimpMessageHeaderAccessor.getSessionAttributes(connect.getHeaders());
        String sessionId = SimpMessageHeaderAccessor.getSessionId(event.getMessage().getHeaders());
        if (event.getUser() == null || attributes == null || !"/ws/common".equals(attributes.get(StompConfig.ENDPOINT))) {
            return;
        }
        String userId = event.getUser().getName();
        boolean cameOnline = !commonSessions.containsValue(userId);
        commonSessions.put(sessionId, userId);
        if (cameOnline) {
            presence.put(userId, "ONLINE");
            broker.convertAndSend("/topic/lobby/chat", new ChatMessage(name(userId), name(userId) + " joined", "JOIN", null));
            notifyFriends(userId, "FRIEND_ONLINE");
            log.info("{} is online", name(userId));
        }
    }

    @EventListener
    public synchronized void disconnected(SessionDisconnectEvent event) {
        String userId = commonSessions.remove(event.getSessionId());
        if (userId != null && !commonSessions.containsValue(userId)) {
            presence.remove(userId);
            broker.convertAndSend("/topic/lobby/chat", new ChatMessage(name(userId), name(userId) + " left", "LEAVE", null));
            notifyFriends(userId, "FRIEND_OFFLINE");
            log.info("{} is offline", name(userId));
        }
    }

    // ── Lobby ──

    @MessageMapping("/lobby/rooms")
    public synchronized void roomList() {
        publishRooms();
    }

    @MessageMapping("/lobby/create")
    public synchronized void create(@Payload NewRoom request, Principal principal) {
        Room room = new Room();
        room.id = UUID.randomUUID().toString();
        room.hostUsername = name(principal.getName());
        room.title = request.title() != null && !request.title().isBlank() ? request.title() : room.hostUsername + "'s room";
        room.description = request.description();
        room.gameType = request.gameType();
        room.maxPlayers = request.maxPlayers() >= 2 ? request.maxPlayers() : 8;
        room.rated = request.rated();
        room.spectatorAllowed = request.spectatorAllowed();
        room.password = request.password();
        room.patchName = request.patchName();
        room.modName = request.modName();
        room.ladderName = request.ladderName();
        room.players.add(player(room.hostUsername));
        rooms.put(room.id, room);
        log.info("Room {} '{}' created by {}", room.id, room.title, room.hostUsername);
        roomChanged(room);
    }

    @MessageMapping("/lobby/chat")
    public void lobbyChat(@Payload ChatMessage message, Principal principal) {
        broker.convertAndSend("/topic/lobby/chat", new ChatMessage(name(principal.getName()), message.content(), "CHAT", null));
    }

    // ── Rooms ──

    @MessageMapping("/room/{id}/join")
    public synchronized void join(@DestinationVariable String id, @Payload Map<String, String> body, Principal principal) {
        Room room = rooms.get(id);
        if (room == null) return;
        String username = subject(body, principal);
        if (find(room.players, username) == null && find(room.spectators, username) == null) {
            if ("WAITING".equals(room.status) && room.players.size() < room.maxPlayers) {
                room.players.add(player(username));
            } else if (room.spectatorAllowed) {
                room.spectators.add(player(username));
            } else {
                roomChat(room, "SYSTEM", null, username + " cannot join: the room is full");
                return;
            }
            roomChat(room, "JOIN", username, username + " joined");
        }
        roomChanged(room);
    }

    @MessageMapping("/room/{id}/leave")
    public synchronized void leave(@DestinationVariable String id, @Payload Map<String, String> body, Principal principal) {
        Room room = rooms.get(id);
        if (room != null) removeFromRoom(room, subject(body, principal), " left");
    }

    @MessageMapping("/room/{id}/ready")
    public synchronized void ready(@DestinationVariable String id, @Payload Map<String, String> body, Principal principal) {
        Room room = rooms.get(id);
        Player player = room == null ? null : find(room.players, subject(body, principal));
        if (player != null && "WAITING".equals(room.status)) {
            player.ready = !player.ready;
            roomChanged(room);
        }
    }

    /** Only the host, and only with every player ready. */
    @MessageMapping("/room/{id}/start")
    public synchronized void start(@DestinationVariable String id, Principal principal) {
        Room room = rooms.get(id);
        if (room == null || !"WAITING".equals(room.status)) return;
        String username = name(principal.getName());
        if (!username.equals(room.hostUsername)) {
            roomChat(room, "SYSTEM", null, "Only the host can start the game");
        } else if (room.players.isEmpty() || !room.players.stream().allMatch(p -> p.ready)) {
            roomChat(room, "SYSTEM", null, "Not every player is ready");
        } else {
            room.status = "IN_GAME";
            roomChat(room, "GAME_START", username, "Game started");
            roomChanged(room);
            for (Player p : room.players) {
                Data.User user = data.userByName(p.username);
                if (user != null) notifyFriends(user.id(), "PRESENCE_CHANGE");
            }
        }
    }

    /** Only the host kicks; the body names who goes. */
    @MessageMapping("/room/{id}/kick")
    public synchronized void kick(@DestinationVariable String id, @Payload Map<String, String> body, Principal principal) {
        Room room = rooms.get(id);
        String target = body.get("username");
        if (room != null && name(principal.getName()).equals(room.hostUsername) && target != null
                && !target.equals(room.hostUsername)) {
            removeFromRoom(room, target, " was kicked");
        }
    }

    @MessageMapping("/room/{id}/chat")
    public synchronized void roomChat(@DestinationVariable String id, @Payload ChatMessage message, Principal principal) {
        Room room = rooms.get(id);
        if (room != null) roomChat(room, "CHAT", name(principal.getName()), message.content());
    }

    @MessageMapping("/room/{id}/ping")
    public void ping(@DestinationVariable String id, @Payload Map<String, Object> body) {
        broker.convertAndSend("/topic/room/" + id + "/ping", body);
    }

    @MessageMapping("/room/{id}/activity")
    public synchronized void activity(@DestinationVariable String id, Principal principal) {
        activity.put(id + "/" + name(principal.getName()), System.currentTimeMillis());
    }

    @MessageMapping("/room/{id}/system")
    public synchronized void system(@DestinationVariable String id, @Payload Map<String, String> body) {
        Room room = rooms.get(id);
        if (room != null) roomChat(room, "SYSTEM", null, body.get("content"));
    }

    @MessageMapping("/room/{id}/close")
    public synchronized void close(@DestinationVariable String id, Principal principal) {
        Room room = rooms.remove(id);
        if (room == null) return;
        room.status = "FINISHED";
        roomChat(room, "SYSTEM", null, "Room closed by " + name(principal.getName()));
        broker.convertAndSend("/topic/room/" + id, room);
        publishRooms();
        log.info("Room {} closed", id);
    }

    // ── Friends ──

    @MessageMapping("/friends/sync")
    public synchronized void sync(Principal principal) {
        String me = principal.getName();
        broker.convertAndSendToUser(me, "/queue/presence",
                friends(me).stream().map(f -> entry(me, f)).toList());
        broker.convertAndSendToUser(me, "/queue/fof-playing", friendsOfFriendsPlaying(me));
        requests.forEach((requestId, request) -> {
            if (me.equals(requestTo.get(requestId))) {
                broker.convertAndSendToUser(me, "/queue/friends", new FriendEvent("FRIEND_REQUEST", request.fromUserId(), null, request));
            }
        });
        List<PrivateMessage> queued = offlineMessages.remove(me);
        if (queued != null) queued.forEach(m -> broker.convertAndSendToUser(me, "/queue/chat", m));
    }

    @MessageMapping("/friends/request")
    public synchronized void request(@Payload Map<String, String> body, Principal principal) {
        String me = principal.getName();
        Data.User target = data.userByName(String.valueOf(body.get("targetUsername")));
        if (target == null || target.id().equals(me) || friends(me).contains(target.id()) || isBlocked(target.id(), me)
                || requests.values().stream().anyMatch(r -> r.fromUserId().equals(me) && target.id().equals(requestTo.get(r.id())))) {
            log.info("Friend request from {} to {} not sent", name(me), body.get("targetUsername"));
            return;
        }
        FriendRequest request = new FriendRequest(UUID.randomUUID().toString(), me, name(me), body.get("message"));
        requests.put(request.id(), request);
        requestTo.put(request.id(), target.id());
        broker.convertAndSendToUser(target.id(), "/queue/friends", new FriendEvent("FRIEND_REQUEST", me, null, request));
    }

    @MessageMapping("/friends/accept")
    public synchronized void accept(@Payload Map<String, String> body, Principal principal) {
        String me = principal.getName();
        FriendRequest request = takeRequest(body.get("requestId"), me);
        if (request == null) return;
        String other = request.fromUserId();
        befriend(me, other, Instant.now());
        broker.convertAndSendToUser(other, "/queue/friends", new FriendEvent("FRIEND_ACCEPTED", me, entry(other, me), null));
        broker.convertAndSendToUser(me, "/queue/friends", new FriendEvent("FRIEND_ACCEPTED", other, entry(me, other), null));
    }

    @MessageMapping("/friends/decline")
    public synchronized void decline(@Payload Map<String, String> body, Principal principal) {
        takeRequest(body.get("requestId"), principal.getName());
    }

    @MessageMapping("/friends/remove")
    public synchronized void remove(@Payload Map<String, String> body, Principal principal) {
        unfriend(principal.getName(), body.get("friendId"));
    }

    @MessageMapping("/friends/block")
    public synchronized void block(@Payload Map<String, String> body, Principal principal) {
        String me = principal.getName();
        String other = body.get("userId");
        if (other == null || data.userById(other) == null) return;
        blocked.computeIfAbsent(me, k -> new HashSet<>()).add(other);
        unfriend(me, other);
        requests.values().removeIf(r -> (r.fromUserId().equals(other) && me.equals(requestTo.get(r.id())))
                || (r.fromUserId().equals(me) && other.equals(requestTo.get(r.id()))));
    }

    @MessageMapping("/friends/alias")
    public synchronized void alias(@Payload Map<String, String> body, Principal principal) {
        setLabel(aliases, principal.getName(), body.get("friendId"), body.get("alias"));
    }

    @MessageMapping("/friends/group")
    public synchronized void group(@Payload Map<String, String> body, Principal principal) {
        setLabel(groups, principal.getName(), body.get("friendId"), body.get("groupName"));
    }

    @MessageMapping("/chat/private/{toUserId}")
    public synchronized void privateMessage(@DestinationVariable String toUserId, @Payload Map<String, String> body,
                                            Principal principal) {
        String me = principal.getName();
        if (data.userById(toUserId) == null || isBlocked(toUserId, me)) return;
        if (isOnline(toUserId)) {
            broker.convertAndSendToUser(toUserId, "/queue/chat", new PrivateMessage(me, name(me), body.get("content"), false));
        } else {
            offlineMessages.computeIfAbsent(toUserId, k -> new ArrayList<>())
                    .add(new PrivateMessage(me, name(me), body.get("content"), true));
        }
    }

    /** Passed on as a TYPING FriendEvent whose userId is the one typing. */
    @MessageMapping("/chat/typing/{toUserId}")
    public synchronized void typing(@DestinationVariable String toUserId, Principal principal) {
        String me = principal.getName();
        if (isOnline(toUserId) && !isBlocked(toUserId, me)) {
            broker.convertAndSendToUser(toUserId, "/queue/friends", new FriendEvent("TYPING", me, null, null));
        }
    }

    @MessageMapping("/presence/change")
    public synchronized void presenceChange(@Payload Map<String, String> body, Principal principal) {
        String me = principal.getName();
        if (PRESENCES.contains(body.get("presence")) && isOnline(me)) {
            presence.put(me, body.get("presence"));
            notifyFriends(me, "PRESENCE_CHANGE");
        }
    }

    @MessageMapping("/presence/status-message")
    public synchronized void statusMessage(@Payload Map<String, String> body, Principal principal) {
        String me = principal.getName();
        String message = body.get("statusMessage");
        if (message == null || message.isBlank()) statusMessages.remove(me); else statusMessages.put(me, message);
        notifyFriends(me, "STATUS_MESSAGE");
    }

    // ── Helpers ──

    private void publishRooms() {
        broker.convertAndSend("/topic/lobby/rooms", rooms.values());
    }

    private void roomChanged(Room room) {
        broker.convertAndSend("/topic/room/" + room.id, room);
        publishRooms();
    }

    private void roomChat(Room room, String type, String sender, String content) {
        broker.convertAndSend("/topic/room/" + room.id + "/chat", new ChatMessage(sender, content, type, room.id));
    }

    /** Removes a player or spectator; hands the room on when the host goes, drops it when empty. */
    private void removeFromRoom(Room room, String username, String what) {
        Player player = find(room.players, username);
        Player spectator = find(room.spectators, username);
        if (player == null && spectator == null) return;
        room.players.remove(player);
        room.spectators.remove(spectator);
        roomChat(room, "LEAVE", username, username + what);
        if (room.players.isEmpty() && room.spectators.isEmpty()) {
            rooms.remove(room.id);
            publishRooms();
            log.info("Room {} removed (empty)", room.id);
            return;
        }
        if (username.equals(room.hostUsername)) {
            if (room.players.isEmpty()) room.players.add(room.spectators.removeFirst());
            room.hostUsername = room.players.getFirst().username;
            roomChat(room, "SYSTEM", null, room.hostUsername + " is now the host");
        }
        roomChanged(room);
    }

    private Player player(String username) {
        Data.User user = data.userByName(username);
        Player player = new Player();
        player.username = username;
        player.rating = user != null ? user.rating() : 0;
        return player;
    }

    private static Player find(List<Player> players, String username) {
        return players.stream().filter(p -> p.username.equals(username)).findFirst().orElse(null);
    }

    /** The username in the body, else the caller's. */
    private String subject(Map<String, String> body, Principal principal) {
        String username = body.get("username");
        return username != null && !username.isBlank() ? username : name(principal.getName());
    }

    private String name(String userId) {
        Data.User user = data.userById(userId);
        return user != null ? user.username() : userId;
    }

    private Room roomOf(String username) {
        return rooms.values().stream()
                .filter(r -> find(r.players, username) != null || find(r.spectators, username) != null)
                .findFirst().orElse(null);
    }

    private boolean isOnline(String userId) {
        return commonSessions.containsValue(userId);
    }

    private boolean isBlocked(String owner, String other) {
        return blocked.getOrDefault(owner, Set.of()).contains(other);
    }

    private Set<String> friends(String userId) {
        return friends.getOrDefault(userId, Set.of());
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    private void befriend(String a, String b, Instant since) {
        friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
        friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
        friendSince.put(pair(a, b), since);
    }

    private void unfriend(String me, String other) {
        if (other == null || !friends(me).contains(other)) return;
        friends.get(me).remove(other);
        friends.get(other).remove(me);
        friendSince.remove(pair(me, other));
        broker.convertAndSendToUser(me, "/queue/friends", new FriendEvent("FRIEND_REMOVED", other, null, null));
        broker.convertAndSendToUser(other, "/queue/friends", new FriendEvent("FRIEND_REMOVED", me, null, null));
    }

    private FriendRequest takeRequest(String requestId, String me) {
        if (requestId == null || !me.equals(requestTo.get(requestId))) return null;
        requestTo.remove(requestId);
        return requests.remove(requestId);
    }

    private void setLabel(Map<String, Map<String, String>> labels, String me, String friendId, String label) {
        if (friendId == null || !friends(me).contains(friendId)) return;
        Map<String, String> mine = labels.computeIfAbsent(me, k -> new HashMap<>());
        if (label == null || label.isBlank()) mine.remove(friendId); else mine.put(friendId, label);
    }

    /** The running room the user plays in (not just watches), else null. */
    private Room playingIn(String username) {
        return rooms.values().stream()
                .filter(r -> "IN_GAME".equals(r.status) && find(r.players, username) != null)
                .findFirst().orElse(null);
    }

    /** OFFLINE without a /ws/common session; PLAYING_GAME while ONLINE and playing in a running room. */
    private String presenceOf(String userId) {
        if (!isOnline(userId)) return "OFFLINE";
        String chosen = presence.getOrDefault(userId, "ONLINE");
        return "ONLINE".equals(chosen) && playingIn(name(userId)) != null ? "PLAYING_GAME" : chosen;
    }

    private String gameName(Room room) {
        if (room == null) return null;
        return data.games.stream().filter(g -> g.get("slug").equals(room.gameType))
                .map(g -> (String) g.get("name")).findFirst().orElse(room.gameType);
    }

    /** How friendId looks in owner's list. */
    private FriendEntry entry(String owner, String friendId) {
        Data.User user = data.userById(friendId);
        Room room = roomOf(user.username());
        return new FriendEntry(friendId, user.username(),
                aliases.getOrDefault(owner, Map.of()).get(friendId), groups.getOrDefault(owner, Map.of()).get(friendId),
                presenceOf(friendId), user.tier(), false, gameName(playingIn(user.username())),
                room != null ? room.id : null, room != null ? room.title : null,
                statusMessages.get(friendId), null, friendSince.get(pair(owner, friendId)));
    }

    private List<FriendOfFriend> friendsOfFriendsPlaying(String me) {
        Map<String, FriendOfFriend> found = new LinkedHashMap<>();
        for (String friend : friends(me)) {
            for (String other : friends(friend)) {
                if (other.equals(me) || friends(me).contains(other) || found.containsKey(other)) continue;
                Data.User user = data.userById(other);
                Room room = playingIn(user.username());
                if (room != null && "PLAYING_GAME".equals(presenceOf(other))) {
                    found.put(other, new FriendOfFriend(other, user.username(), name(friend), gameName(room),
                            room.id, room.title, "PLAYING_GAME"));
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    /** Tells each online friend of userId about its change. */
    private void notifyFriends(String userId, String type) {
        for (String friend : friends(userId)) {
            if (isOnline(friend)) {
                broker.convertAndSendToUser(friend, "/queue/friends", new FriendEvent(type, userId, entry(friend, userId), null));
            }
        }
    }
}
