/*
 * Drives the JavaFX lobby screen: it lists game rooms, shows lobby chat, online players and a
 * Friends tab, and lets the user create or join a room only once the game's local health and patch
 * checks pass. Room data comes from REST polling in refreshRooms, which runs when the game list
 * selection changes, on a 5-second timer, on the Refresh button and when /ws/rts pushes a room
 * update; chat and friends use a second STOMP connection on /ws/common. currentRoomId is the
 * shared record of the room the user is in; it is cleared when the room window closes and checked
 * before any create or join. Async results are handed to the FX thread with Platform.runLater
 * before they touch controls, and initialize must run after FXML injection because it reads the
 * injected fields.
 */
package info.galvofen.pgn.client.lobby;

import info.galvofen.pgn.client.app.ClientConfig;
import info.galvofen.pgn.client.app.PgnClientApplication;
import info.galvofen.pgn.client.auth.AuthService;
import info.galvofen.pgn.client.auth.TokenInfo;
import info.galvofen.pgn.client.games.health.GameHealth;
import info.galvofen.pgn.client.games.health.GameSetupDialog;
import info.galvofen.pgn.client.games.health.HealthBadge;
import info.galvofen.pgn.client.games.health.HealthState;
import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.launcher.GameDetector;
import info.galvofen.pgn.client.games.launcher.GameInstallation;
import info.galvofen.pgn.client.games.launcher.GameRegistry;
import info.galvofen.pgn.client.games.patcher.PatchInfo;
import info.galvofen.pgn.client.games.patcher.PatchManager;
import info.galvofen.pgn.client.network.PgnApiClient;
import info.galvofen.pgn.client.network.StompService;
import info.galvofen.pgn.client.network.model.ChatMessage;
import info.galvofen.pgn.client.network.model.GameInfo;
import info.galvofen.pgn.client.network.model.GameRoom;
import info.galvofen.pgn.client.settings.AlertService;
import info.galvofen.pgn.client.settings.AlertSettings;
import info.galvofen.pgn.client.settings.SettingsDialog;
import info.galvofen.pgn.client.settings.UserSettings;
import info.galvofen.pgn.client.social.FriendsPanel;
import info.galvofen.pgn.client.social.FriendsService;
import info.galvofen.pgn.client.ui.EmoticonRenderer;
import info.galvofen.pgn.client.ui.SceneManager;
import info.galvofen.pgn.client.ui.SoundService;
import info.galvofen.pgn.client.updater.UpdateChecker;
import info.galvofen.pgn.client.updater.UpdateDialog;
import info.galvofen.pgn.client.updater.UpdateDownloader;
import info.galvofen.pgn.client.updater.UpdateInstaller;
import info.galvofen.pgn.client.updater.UpdateProgressDialog;
import info.galvofen.pgn.client.updater.UpdateResult;

import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LobbyController {

    private static final Logger log = LoggerFactory.getLogger(LobbyController.class);

    private final SceneManager sceneManager;
    private final PgnApiClient apiClient;
    private final AuthService authService;
    private final UserSettings userSettings;
    private final String username;
    /**
     * Backing list of the rooms table; refreshRooms replaces its contents with the filtered poll
     * result, and colNumber derives each row number from an element's position in it.
     */
    private final ObservableList<GameRoom> rooms = FXCollections.observableArrayList();
    private StompService stompService;           // /ws/rts — game rooms, lobby rooms
    private StompService commonStompService;     // /ws/common — lobby chat

    /**
     * Maps a game slug (a room's gameType) to its display name for the Game column; cleared and
     * rebuilt on each successful game load.
     */
    private final Map<String, String> GAME_NAMES = new java.util.HashMap<>();
    /**
     * Reverse of GAME_NAMES, from display name to slug; refreshRooms uses it to turn the selected
     * list entry back into a gameType filter.
     */
    private final Map<String, String> GAME_NAME_TO_ID = new java.util.HashMap<>();
    /**
     * Last game list loaded from the server, reused by repaintGameList and passed to
     * CreateRoomDialog; it stays the initial empty list if the server load fails.
     */
    private List<GameInfo> serverGames = new ArrayList<>();

    private FriendsService friendsService;
    private FriendsPanel friendsPanel;
    /**
     * Whether the Friends tab is shown; onToggleFriends flips it, and closing the tab with its own
     * close button resets it.
     */
    private boolean friendsPanelVisible = false;
    private final SoundService soundService;
    /**
     * Id of the room the user is in, or null. It is set on join or auto-join; because it can
     * outlive the room window, onCreateRoom and joinRoom clear it whenever no room window is open.
     */
    private String currentRoomId = null;

    /**
     * Health/setup state taken from the scene manager in {@link #setupGameList()}.
     */
    private HealthState healthState;

    @FXML private Label usernameLabel;
    @FXML private Label statusLabel;
    @FXML private Circle connectionIndicator;
    @FXML private Label playersOnlineLabel;
    @FXML private Button friendsButton;
    @FXML private Button createRoomButton;
    @FXML private TableView<GameRoom> roomsTable;
    @FXML private TableColumn<GameRoom, String> colNumber;
    @FXML private TableColumn<GameRoom, String> colTitle;
    @FXML private TableColumn<GameRoom, String> colHost;
    @FXML private TableColumn<GameRoom, String> colGame;
    @FXML private TableColumn<GameRoom, String> colPlayers;
    @FXML private TableColumn<GameRoom, String> colStatus;
    @FXML private TextArea chatArea;
    @FXML private TextField chatInput;
    @FXML private ListView<String> gameList;
    @FXML private TableColumn<GameRoom, String> colPatch;
    @FXML private TableColumn<GameRoom, String> colMod;
    @FXML private Label selectedGameLabel;
    @FXML private TabPane rightTabPane;
    @FXML private ListView<String> onlinePlayersList;
    @FXML private Label onlineCountLabel;
    /**
     * Time of the last accepted manual refresh, used by the 2-second debounce in onRefresh;
     * volatile because it is a plain timestamp read and written without locking.
     */
    private volatile long lastManualRefresh = 0;
    @FXML private javafx.scene.control.Tab friendsTab;
    /**
     * Both timers run as daemon threads, so they never keep the JVM alive on exit; stopAutoRefresh
     * cancels them.
     */
    private java.util.Timer autoRefreshTimer;
    private java.util.Timer updateTimer;
    /**
     * Time of the previous auto-refresh tick, starting at construction; the gap between two ticks
     * is how startAutoRefresh notices that the machine slept.
     */
    private volatile long lastRefreshTime = System.currentTimeMillis();
    /**
     * Last connection state shown, so setConnectionStatus reports only transitions; it starts
     * false, so the first false call from initialize prints nothing.
     */
    private boolean wasConnected = false;

    /**
     * 24-hour hours:minutes stamp for chat lines, e.g. 09:30.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm");

    public LobbyController(SceneManager sceneManager, PgnApiClient apiClient, AuthService authService, UserSettings userSettings, String username) {
        this.sceneManager = sceneManager;
        this.apiClient = apiClient;
        this.authService = authService;
        this.userSettings = userSettings;
        this.username = username;
        this.soundService = new SoundService(userSettings);
    }

    /**
     * The table and game list are wired before the first refreshRooms so its result lands in a
     * bound table. That first refresh may arrive before the games load, in which case nothing is
     * selected and all rooms show until the list's selectFirst triggers another refresh.
     */
    @FXML
    public void initialize() {
        usernameLabel.setText(username);
        playersOnlineLabel.setText("0 online");
        setConnectionStatus(false);

        setupTable();
        setupGameList();
        setupRoomDoubleClick();

        refreshRooms();
        connectWebSocket();
        startAutoRefresh();
        startBackgroundUpdateCheck();

        // When the room window closes, the server is told the user left (only if the RTS
        // connection is still up), the room is forgotten and the list reloaded so player counts
        // update at once.
        sceneManager.setOnRoomClosed(() -> {
            if (currentRoomId != null && stompService != null && stompService.isConnected()) {
                stompService.send("/app/room/" + currentRoomId + "/leave", Map.of("username", username));
                log.info("Left room {} (window closed)", currentRoomId);
            }
            currentRoomId = null;
            refreshRooms();
        });

        log.info("Lobby initialized for user: {}", username);
    }

    private void setupTable() {
        // The row number is the room's position in rooms plus one, zero-padded, so the third room
        // shows 03; indexOf is a linear scan for each cell.
        colNumber.setCellValueFactory(cell -> {
            int index = rooms.indexOf(cell.getValue()) + 1;
            return new SimpleStringProperty(String.format("%02d", index));
        });
        colTitle.setCellValueFactory(new PropertyValueFactory<>("title"));
        colHost.setCellValueFactory(new PropertyValueFactory<>("hostUsername"));
        // Shows the display name for the slug, or the raw slug when the games have not loaded yet
        // or the game is unknown.
        colGame.setCellValueFactory(cell -> {
            String gameType = cell.getValue().getGameType();
            return new SimpleStringProperty(GAME_NAMES.getOrDefault(gameType, gameType));
        });
        // Players appear as count/max, e.g. 2 players in a 4-slot room gives 2/4; a null player
        // list counts as 0.
        colPlayers.setCellValueFactory(cell -> {
            GameRoom room = cell.getValue();
            int playerCount = room.getPlayers() != null ? room.getPlayers().size() : 0;
            return new SimpleStringProperty(playerCount + "/" + room.getMaxPlayers());
        });
        // A missing patch or mod shows an em dash rather than an empty cell.
        colPatch.setCellValueFactory(cell -> {
            String patch = cell.getValue().getPatchName();
            return new SimpleStringProperty(patch != null ? patch : "\u2014");
        });
        colMod.setCellValueFactory(cell -> {
            String mod = cell.getValue().getModName();
            return new SimpleStringProperty(mod != null ? mod : "\u2014");
        });
        // Server status codes become the action shown to the user, and any other code is shown as
        // is. The cell factory below styles cells by these labels, so the two switches must change
        // together.
        colStatus.setCellValueFactory(cell -> {
            String status = cell.getValue().getStatus();
            String label = switch (status) {
                case "WAITING" -> "Join";
                case "IN_GAME" -> "Watch";
                case "FINISHED" -> "Done";
                default -> status;
            };
            return new SimpleStringProperty(label);
        });
        // Colors the status text green for Join, orange for Watch, grey for Done and light for
        // anything else. Empty rows clear both text and style because table cells are reused.
        colStatus.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                if (empty || status == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(status);
                    switch (status) {
                        case "Join" -> setStyle("-fx-text-fill: #27ae60; -fx-font-weight: bold;");
                        case "Watch" -> setStyle("-fx-text-fill: #f39c12; -fx-font-weight: bold;");
                        case "Done" -> setStyle("-fx-text-fill: #95a5a6;");
                        default -> setStyle("-fx-text-fill: #ecf0f1;");
                    }
                }
            }
        });
        // Binding the observable list means setAll in refreshRooms updates the table in place.
        roomsTable.setItems(rooms);
    }

    private void setupGameList() {
        // Each game entry is prefixed with a badge reflecting its health
        // from the shared HealthState; the first entry is "All Games".
        healthState = sceneManager.getHealthState();
        // Picking an entry shows it in the header and reloads rooms filtered to that game; null
        // selections, such as when nothing is selected, are skipped.
        gameList.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, selected) -> {
                    if (selected != null) {
                        selectedGameLabel.setText(selected);
                        refreshRooms();
                    }
                });

        // Load available games from server API, filtered to RTS category,
        // then layer on local health badges (only for games that have a
        // local GameDefinition).
        apiClient.getGames("RTS").thenAccept(games -> Platform.runLater(() -> {
            // Runs on the FX thread. Both name maps are cleared before they are refilled, so a
            // game the server no longer lists keeps no mapping.
            serverGames = games;
            GAME_NAMES.clear();
            GAME_NAME_TO_ID.clear();
            ArrayList<String> gameNames = new ArrayList<>();
            gameNames.add("All Games");

            for (GameInfo game : games) {
                // Unavailable games are left out of the list and out of both maps.
                if (!game.isAvailable()) continue;
                GAME_NAMES.put(game.getSlug(), game.getName());
                GAME_NAME_TO_ID.put(game.getName(), game.getSlug());

                // Games with a local definition get a health badge plus a listener that repaints
                // the list on any health change; the others show the server's status icon.
                // refreshRooms strips everything up to the first whitespace, so the prefix must
                // contain no spaces.
                GameDefinition def = GameDefinition.getById(game.getSlug());
                String label;
                if (def != null) {
                    GameHealth h = healthState.healthProperty(game.getSlug()).get();
                    label = HealthBadge.emoji(h.status()) + " " + game.getName();
                    // Repaint the list whenever this game's health changes.
                    healthState.healthProperty(game.getSlug()).addListener(
                            (o, oldH, newH) -> Platform.runLater(this::repaintGameList));
                } else {
                    label = game.getStatusIcon() + " " + game.getName();
                }
                gameNames.add(label);
            }

            // selectFirst picks All Games, and that selection change goes through the listener
            // above and reloads the rooms.
            gameList.setItems(FXCollections.observableArrayList(gameNames));
            gameList.getSelectionModel().selectFirst();

            // Refresh health for every game the user can host. If any
            // come back NEEDS_SETUP, surface a single combined prompt.
            List<String> hostable = serverGames.stream()
                    .filter(g -> g.isAvailable() && GameDefinition.getById(g.getSlug()) != null)
                    .map(GameInfo::getSlug).toList();
            // Once health is refreshed for every hostable game, badges are redrawn, the Create
            // Room button is re-evaluated, and a single combined setup prompt is shown if any game
            // needs it.
            healthState.refreshAllAndNotify(hostable).thenAccept(health -> Platform.runLater(() -> {
                repaintGameList();
                updateCreateRoomButtonState();
                offerProactiveSetup(health);
            }));
        })).exceptionally(ex -> {
            // If the server load fails, the list falls back to every local definition with one
            // fixed badge prefix; serverGames keeps its previous value and no health refresh runs.
            Platform.runLater(() -> {
                log.warn("Failed to load games from API, using local definitions");
                ArrayList<String> gameNames = new ArrayList<>();
                gameNames.add("All Games");
                for (GameDefinition def : GameDefinition.all()) {
                    GAME_NAMES.put(def.id(), def.name());
                    GAME_NAME_TO_ID.put(def.name(), def.id());
                    gameNames.add("\uD83D\uDD34 " + def.name());
                }
                gameList.setItems(FXCollections.observableArrayList(gameNames));
                gameList.getSelectionModel().selectFirst();
            });
            return null;
        });
    }

    /**
     * Offers a single combined prompt for all games needing setup:
     * fix now (one GameSetupDialog per game) or later.
     */
    private void offerProactiveSetup(List<GameHealth> health) {
        // Only games reported as NEEDS_SETUP are offered; if there are none, no dialog appears at
        // all.
        List<GameHealth> needs = health.stream()
                .filter(g -> g.status() == GameHealth.Status.NEEDS_SETUP).toList();
        if (needs.isEmpty()) return;

        // Each name comes from the local definition when one exists, falling back to the raw game
        // id.
        List<String> gameNames = needs.stream()
                .map(g -> GameDefinition.getById(g.gameId()) != null
                        ? GameDefinition.getById(g.gameId()).name() : g.gameId())
                .toList();

        // One game gives a single-line message; two give "2 games were detected but need PGN
        // setup:" followed on the next line by both names joined with a comma and a space.
        String body = (gameNames.size() == 1)
                ? gameNames.getFirst() + " was detected but needs PGN setup."
                : gameNames.size() + " games were detected but need PGN setup:\n"
                + String.join(", ", gameNames);

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Game Setup Available");
        alert.setHeaderText("PGN can set up your games now");
        alert.setContentText(body);
        ButtonType fix = new ButtonType("Fix now");
        alert.getButtonTypes().setAll(fix, new ButtonType("Later", ButtonBar.ButtonData.CANCEL_CLOSE));
        // Closing the alert without a button, or choosing Later, leaves everything unchanged.
        Optional<ButtonType> resp = alert.showAndWait();
        if (resp.isEmpty() || resp.get() != fix) return;

        // One setup dialog per game; when each closes, refresh that game's
        // health and the Create Room button state.
        for (GameHealth h : needs) {
            // A game without a local definition can't get a setup dialog, so it is skipped.
            GameDefinition def = GameDefinition.getById(h.gameId());
            if (def == null) continue;
            GameSetupDialog dialog = new GameSetupDialog(sceneManager.getPrimaryStage(), def, h);
            dialog.showAndWait().thenAccept(ok -> Platform.runLater(() -> {
                healthState.refresh(h.gameId());
                updateCreateRoomButtonState();
            }));
        }
    }

    private void repaintGameList() {
        // Rebuild the entries with the latest health badges, keeping the selection.
        int sel = gameList.getSelectionModel().getSelectedIndex();
        ArrayList<String> gameNames = new ArrayList<>();
        gameNames.add("All Games");
        // Uses the same rules as the initial load in setupGameList, so labels and indices line up
        // with it.
        for (GameInfo game : serverGames) {
            if (!game.isAvailable()) continue;
            GameDefinition def = GameDefinition.getById(game.getSlug());
            String prefix;
            if (def != null) {
                GameHealth h = healthState.healthProperty(game.getSlug()).get();
                prefix = HealthBadge.emoji(h.status()) + " ";
            } else {
                prefix = game.getStatusIcon() + " ";
            }
            gameNames.add(prefix + game.getName());
        }
        gameList.setItems(FXCollections.observableArrayList(gameNames));
        // The old index is kept when it still fits; e.g. index 3 in a list that now has three
        // entries (0 to 2) falls back to All Games.
        if (sel >= 0 && sel < gameNames.size()) gameList.getSelectionModel().select(sel);
        else gameList.getSelectionModel().selectFirst();
    }

    private void setupRoomDoubleClick() {
        // Only a primary-button double-click on a row joins that room; single clicks just select
        // it.
        roomsTable.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                GameRoom selected = roomsTable.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    joinRoom(selected);
                }
            }
        });
    }

    private void connectWebSocket() {
        // The literal username Offline skips both connections, leaving stompService and
        // commonStompService null; the null checks elsewhere depend on this.
        if ("Offline".equals(username)) {
            appendSystemMessage("Running in offline mode");
            return;
        }
        ClientConfig config = apiClient.getConfig();
        String baseWsUrl = config.getServerUrl()
                .replace("https://", "wss://")
                .replace("http://", "ws://");

        // Single token supplier shared by both WS connections.
        java.util.function.Supplier<String> tokenFn = () -> {
            // Reads the token each time it is asked, so a token refreshed after sleep is used on
            // reconnect; it yields null when there is no current token.
            TokenInfo token = authService.getCurrentToken();
            return token != null ? token.accessToken() : null;
        };

        stompService = new StompService(config, baseWsUrl + "/ws/rts", "rts", tokenFn);
        commonStompService = new StompService(config, baseWsUrl + "/ws/common", "common", tokenFn);
        // Only the RTS connection drives the indicator and status label; the common connection has
        // no listener.
        stompService.setConnectionListener(connected ->
                Platform.runLater(() -> setConnectionStatus(connected)));

        // /ws/rts: lobby rooms
        stompService.connect()
                .thenRun(() -> Platform.runLater(() -> {
                    // The lobby subscription needs a live connection, so it is made only after
                    // connect completes.
                    subscribeToLobby();
                    appendSystemMessage("Connected to lobby");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> appendSystemMessage("RTS connect failed: " + ex.getMessage()));
                    log.warn("RTS WebSocket connect failed: {}", ex.getMessage());
                    return null;
                });

        // /ws/common: lobby chat; the friends service is set up once it connects
        commonStompService.connect()
                .thenRun(() -> Platform.runLater(() -> {
                    // The friends service and the chat subscription both use commonStompService,
                    // so they wait for its connect; until then friendsPanel stays null and the
                    // Friends button does nothing.
                    initFriendsService();
                    subscribeToLobbyChat();
                    appendSystemMessage("Connected to social");
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> appendSystemMessage("Social connect failed: " + ex.getMessage()));
                    log.warn("Common WebSocket connect failed: {}", ex.getMessage());
                    return null;
                });
    }

    private void subscribeToLobby() {
        // Subscribe before sending the request so the room list sent in reply is not missed.
        // A pushed list reloads the rooms, so the table keeps the game filter and "n/m rooms".
        stompService.subscribe("/topic/lobby/rooms", GameRoom[].class, roomArray ->
                Platform.runLater(this::refreshRooms));

        // Requests the current room list; the reply arrives on the topic subscribed just above.
        stompService.send("/app/lobby/rooms", "");
    }

    @FXML
    private void onCreateRoom() {
        // The order matters: an open room blocks creation, a stale id is cleared, then the dialog
        // runs. The new room must pass the install gate and, if it names a patch, the patch check
        // before createAndSendRoom sends it.
        try {
            if (currentRoomId != null && sceneManager.isGameRoomOpen()) {
                appendSystemMessage("You are already in a room. Leave it first.");
                return;
            }
            // Reset stale currentRoomId if the room window was already closed
            if (currentRoomId != null && !sceneManager.isGameRoomOpen()) {
                log.info("Stale currentRoomId {} detected, clearing", currentRoomId);
                currentRoomId = null;
            }
            log.info("Opening Create Room dialog...");
            // The dialog receives serverGames, so it gets the empty list when the server game load
            // failed.
            CreateRoomDialog dialog = new CreateRoomDialog(sceneManager.getPrimaryStage(), apiClient, serverGames);
            dialog.showAndWait().ifPresent(newRoom -> {
                // Refuse to create a room for a game that is not ready locally.
                if (!checkGameInstalled(newRoom.getGameType())) return;

                // ensure patch is installed before creating
                if (newRoom.getPatchName() != null) {
                    appendSystemMessage("Checking patch: " + newRoom.getPatchName());
                    PatchManager patchManager = new PatchManager();
                    // Each UI step inside this callback is wrapped in runLater, because the
                    // callback runs on the future's thread. A null reply or an empty version list
                    // ends the request with no message.
                    apiClient.getPatches(newRoom.getGameType()).thenAccept(patchInfo -> {
                        if (patchInfo == null || patchInfo.getVersions() == null) return;
                        // The room's patch name is matched against each version's display name,
                        // and the first match is the one installed.
                        PatchInfo.PatchVersion patch = patchInfo.getVersions().stream()
                                .filter(v -> newRoom.getPatchName().equals(v.getDisplayName()))
                                .findFirst().orElse(null);
                        if (patch == null) {
                            // Patch not found in server list, proceed anyway
                            Platform.runLater(() -> createAndSendRoom(newRoom));
                            return;
                        }
                        // ensurePatchInstalled decides whether an install is needed; only a true
                        // result lets the room be created.
                        patchManager.ensurePatchInstalled(newRoom.getGameType(), patch)
                                .thenAccept(installed -> {
                                    if (installed) {
                                        Platform.runLater(() -> createAndSendRoom(newRoom));
                                    } else {
                                        Platform.runLater(() ->
                                                appendSystemMessage("Room creation cancelled \u2014 patch not installed"));
                                    }
                                });
                    });
                } else {
                    // With no patch named, the room is created at once, since this already runs on
                    // the FX thread.
                    createAndSendRoom(newRoom);
                }
            });
        } catch (Exception e) {
            // Any exception while opening or running the dialog is logged and shown in chat
            // instead of reaching the FX event handler.
            log.error("Failed to open Create Room dialog", e);
            appendSystemMessage("Error creating room: " + e.getMessage());
        }
    }

    @FXML
    private void onJoinRoom() {
        // Does the same as a double-click, and does nothing when no row is selected.
        GameRoom selected = roomsTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            joinRoom(selected);
        }
    }

    private void joinRoom(GameRoom room) {
        // Reset stale currentRoomId if room window was already closed
        if (currentRoomId != null && !sceneManager.isGameRoomOpen()) {
            log.info("Stale currentRoomId {} detected in joinRoom, clearing", currentRoomId);
            currentRoomId = null;
        }
        // Already in this room — just show the window
        if (currentRoomId != null && currentRoomId.equals(room.getId())) {
            if (sceneManager.isGameRoomOpen()) {
                // Showing a room that is already open only brings its window forward.
                sceneManager.showGameRoom(username, room.getId(), stompService);
            }
            return;
        }
        // In a different room — ask to leave first
        if (currentRoomId != null) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                    "You are already in a room. Leave current room and join this one?",
                    ButtonType.YES, ButtonType.NO);
            Optional<ButtonType> result = confirm.showAndWait();
            if (result.isEmpty() || result.get() != ButtonType.YES) {
                return;
            }
            // The old room is left before the new room's checks run, so if a later check stops the
            // join, the user ends up in no room.
            stompService.send("/app/room/" + currentRoomId + "/leave", Map.of("username", username));
            currentRoomId = null;
            // Its window is closed too, or showGameRoom would only bring it forward.
            sceneManager.closeGameRoom();
        }
        // Rooms with status IN_GAME stop here with a chat notice.
        if ("IN_GAME".equals(room.getStatus())) {
            appendSystemMessage("Game already in progress");
            return;
        }
        // Same gate as onCreateRoom: refuse to join rooms whose game
        // is not installed locally.
        if (!checkGameInstalled(room.getGameType())) return;
        // ensure the room's patch is installed before joining
        if (room.getPatchName() != null) {
            PatchManager patchManager = new PatchManager();
            // An installed patch skips the network lookup; only a missing one triggers the server
            // query and install, as in onCreateRoom.
            if (!patchManager.isPatchInstalled(room.getGameType(), room.getPatchName())) {
                appendSystemMessage("Checking patch for room: " + room.getPatchName());
                apiClient.getPatches(room.getGameType()).thenAccept(patchInfo -> {
                    if (patchInfo == null || patchInfo.getVersions() == null) return;
                    PatchInfo.PatchVersion patch = patchInfo.getVersions().stream()
                            .filter(v -> room.getPatchName().equals(v.getDisplayName()))
                            .findFirst().orElse(null);
                    // A patch name the server doesn't list is let through to the join.
                    if (patch == null) {
                        Platform.runLater(() -> doJoinRoom(room));
                        return;
                    }
                    patchManager.ensurePatchInstalled(room.getGameType(), patch)
                            .thenAccept(installed -> {
                                if (installed) {
                                    Platform.runLater(() -> doJoinRoom(room));
                                } else {
                                    Platform.runLater(() ->
                                            appendSystemMessage("Cannot join \u2014 patch not installed"));
                                }
                            });
                });
                // The join continues inside the callback, so the synchronous path must end here.
                return;
            }
        }
        doJoinRoom(room);
    }

    private void doJoinRoom(GameRoom room) {
        // Acts only with a live RTS connection; otherwise nothing happens and no message is shown.
        // currentRoomId is set as soon as the join is sent, before any reply from the server.
        if (stompService != null && stompService.isConnected()) {
            stompService.send("/app/room/" + room.getId() + "/join",
                    Map.of("username", username));
            currentRoomId = room.getId();
            log.info("Joining room: {} ({})", room.getTitle(), room.getId());
            sceneManager.showGameRoom(username, room.getId(), stompService);
        }
    }

    private void createAndSendRoom(GameRoom room) {
        // The host is set to this user so the auto-join poll, which matches on host name, can find
        // the room.
        room.setHostUsername(username);
        if (stompService != null && stompService.isConnected()) {
            stompService.send("/app/lobby/create", room);
            log.info("Room create request sent: {}", room.getTitle());
            appendSystemMessage("Creating room: " + room.getTitle());
            // Poll the REST API to find the newly created room and auto-join it.
            autoJoinAfterCreate(room.getTitle());
        } else {
            appendSystemMessage("Not connected to server");
        }
    }

    /**
     * Polls getRooms on a daemon timer, first after 500 ms and then every 2000 ms, until a room
     * with this title hosted by this user appears. Runs 1 to 10 poll; the 11th run, about 20.5 s
     * after creation (500 + 10 × 2000 ms), cancels and reports failure.
     */
    private void autoJoinAfterCreate(String roomTitle) {
        java.util.Timer timer = new java.util.Timer("auto-join", true);
        timer.schedule(new java.util.TimerTask() {
            // The counter lives in the TimerTask and is touched only by the timer's thread.
            private int attempts = 0;
            @Override
            public void run() {
                attempts++;
                log.info("Auto-join attempt {}/10 for room '{}'", attempts, roomTitle);
                if (attempts > 10) {
                    timer.cancel();
                    Platform.runLater(() -> appendSystemMessage("Failed to auto-join room. Try joining manually."));
                    log.warn("Auto-join gave up after 10 attempts for room '{}'", roomTitle);
                    return;
                }
                // Each run starts a new asynchronous request without waiting for earlier ones to
                // finish.
                apiClient.getRooms().thenAccept(roomList -> Platform.runLater(() -> {
                    // The new room is found by title among the rooms this user hosts, and the
                    // first such room wins.
                    Optional<GameRoom> myRoom = roomList.stream()
                            .filter(r -> roomTitle.equals(r.getTitle()) && username.equals(r.getHostUsername()))
                            .findFirst();
                    if (myRoom.isPresent()) {
                        timer.cancel();
                        GameRoom room = myRoom.get();
                        currentRoomId = room.getId();
                        // Joins under the host name the server stored, or this user's name if that
                        // is blank; given the filter above, the stored name equals username.
                        String effectiveUser = (room.getHostUsername() != null && !room.getHostUsername().isBlank())
                                ? room.getHostUsername() : username;
                        stompService.send("/app/room/" + room.getId() + "/join",
                                Map.of("username", effectiveUser));
                        log.info("Auto-joined room: {} ({}) as {}", room.getTitle(), room.getId(), effectiveUser);
                        appendSystemMessage("Joined room: " + room.getTitle());
                        sceneManager.showGameRoom(effectiveUser, room.getId(), stompService);
                    } else {
                        log.debug("Room '{}' not found yet ({} rooms total)", roomTitle, roomList.size());
                    }
                })).exceptionally(ex -> {
                    // A failed poll is only logged at debug level and still counts as an attempt,
                    // since attempts was incremented before the request.
                    log.debug("Auto-join poll failed: {}", ex.getMessage());
                    return null;
                });
            }
        }, 500, 2000);
    }

    /**
     * Gates Create/Join Room on the game's cached health: READY passes,
     * NEEDS_SETUP opens the setup dialog and blocks. Any other status falls
     * back to checking the registered installation for missing files.
     */
    private boolean checkGameInstalled(String gameId) {
        GameDefinition def = GameDefinition.getById(gameId);
        // Games with no local definition are never gated.
        if (def == null) return true;

        // healthState is null only before setupGameList runs; in that case only the presence check
        // below applies.
        if (healthState != null) {
            GameHealth h = healthState.healthProperty(gameId).get();
            if (h.status() == GameHealth.Status.READY) return true;
            if (h.status() == GameHealth.Status.NEEDS_SETUP) {
                // The dialog's result arrives later, so this call returns false right away; the
                // user must try Create or Join again once setup finishes.
                GameSetupDialog dlg = new GameSetupDialog(sceneManager.getPrimaryStage(), def, h);
                dlg.showAndWait().thenAccept(verified -> Platform.runLater(() -> {
                    healthState.refresh(gameId);
                    updateCreateRoomButtonState();
                    if (verified) {
                        Alert ok = new Alert(Alert.AlertType.INFORMATION);
                        ok.setTitle("Game ready");
                        ok.setHeaderText(def.name() + " is ready");
                        ok.setContentText("You can now create a room.");
                        ok.showAndWait();
                    }
                }));
                return false;
            }
            // Any other status: fall through to the presence check.
        }

        // Fallback path: presence check.
        GameRegistry registry = new GameRegistry();
        // A registered path counts as installed only when the detector finds no required file
        // missing.
        Optional<GameInstallation> install = registry.getInstallation(def.id());
        boolean installed = false;
        GameDetector detector = new GameDetector();
        if (install.isPresent()) {
            Path p = Path.of(install.get().getPath());
            installed = detector.findMissingFile(def, p).isEmpty();
        }
        if (installed) return true;
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Game Not Configured");
        alert.setHeaderText(def.name() + " is not installed or incomplete");
        alert.setContentText("Configure the install path in Settings \u2192 Games.");
        ButtonType openSettings = new ButtonType("Open Settings");
        alert.getButtonTypes().setAll(openSettings, ButtonType.CANCEL);
        // Settings opens modally. After it closes, the registry is read again through a new
        // instance, so a path saved there lets the action go ahead in the same call.
        Optional<ButtonType> response = alert.showAndWait();
        if (response.isPresent() && response.get() == openSettings) {
            openSettingsOnGamesTab();
            // User may have configured a path; recheck
            GameRegistry r2 = new GameRegistry();
            Optional<GameInstallation> inst2 = r2.getInstallation(def.id());
            if (inst2.isPresent() && detector.findMissingFile(def, Path.of(inst2.get().getPath())).isEmpty()) {
                updateCreateRoomButtonState();
                return true;
            }
        }
        // Cancel, closing the alert, or a path that is still incomplete all refuse the action.
        return false;
    }

    private void openSettingsOnGamesTab() {
        // Opens Settings on the Games tab; once it closes, health is refreshed for every game.
        SettingsDialog dialog = new SettingsDialog(sceneManager.getPrimaryStage(), userSettings, "Games");
        dialog.showAndWait();
        refreshGamesAfterSettings();
    }

    /** Games registered or cleared in Settings change the health badges and the Create room button. */
    private void refreshGamesAfterSettings() {
        // Every local definition is refreshed, not only the hostable ones, because Settings may
        // register or clear any game.
        GameDefinition.all().forEach(g -> healthState.refresh(g.id()));
        updateCreateRoomButtonState();
    }

    /**
     * Returns on the first game whose registered path has no missing file, and false when none
     * qualifies.
     */
    private boolean hasAnyGameInstalled() {
        GameRegistry r = new GameRegistry();
        GameDetector det = new GameDetector();
        for (GameDefinition g : GameDefinition.all()) {
            Optional<GameInstallation> inst = r.getInstallation(g.id());
            if (inst.isPresent() && det.findMissingFile(g, Path.of(inst.get().getPath())).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void updateCreateRoomButtonState() {
        // Returns early if the FXML layout did not inject the button.
        if (createRoomButton == null) return;
        // Disable Create-Room when no game is installed.
        boolean disabled = !hasAnyGameInstalled();
        Platform.runLater(() -> {
            createRoomButton.setDisable(disabled);
            if (disabled) {
                createRoomButton.setTooltip(new javafx.scene.control.Tooltip(
                        "Install a supported game and configure it in Settings \u2192 Games."));
            } else {
                createRoomButton.setTooltip(null);
            }
        });
    }

    /**
     * Tries to detect and register an installation for every supported game.
     */
    private void autoDetectAllGames() {
        // A detection failure is logged for that game and the loop moves on, so one failing game
        // doesn't stop the others.
        GameRegistry registry = new GameRegistry();
        for (GameDefinition g : GameDefinition.all()) {
            try { registry.detectAndRegister(g); }
            catch (Exception e) { log.debug("Auto-detect failed for {}: {}", g.id(), e.getMessage()); }
        }
    }

    /**
     * If no supported game is installed, offers to open the Games settings.
     */
    private void maybePromptForGamesSetup() {
        // The check runs on the caller's thread and the prompt is posted to the FX thread. The
        // chosen button is recognised by its text, so the label and the comparison must stay
        // identical.
        if (hasAnyGameInstalled()) return;
        Platform.runLater(() -> {
            Alert a = new Alert(Alert.AlertType.INFORMATION);
            a.setTitle("Welcome to PGN");
            a.setHeaderText("No games detected");
            a.setContentText("PGN couldn't find any supported game. "
                    + "Configure one in Settings \u2192 Games to start playing.");
            a.getButtonTypes().setAll(
                    new ButtonType("Open Settings"),
                    new ButtonType("Later", ButtonBar.ButtonData.CANCEL_CLOSE));
            Optional<ButtonType> r = a.showAndWait();
            if (r.isPresent() && r.get().getText().equals("Open Settings")) {
                openSettingsOnGamesTab();
            }
        });
    }

    @FXML
    private void onRefresh() {
        // Clicks within 2000 ms of the last accepted one are ignored: a second click 1500 ms after
        // the first is dropped, while one 2500 ms later refreshes.
        long now = System.currentTimeMillis();
        if (now - lastManualRefresh < 2000) return;
        lastManualRefresh = now;
        refreshRooms();
    }

    @FXML
    private void onToggleFriends() {
        // There is no panel until the social connection is up, so the button does nothing before
        // then.
        if (friendsPanel == null || rightTabPane == null) return;

        friendsPanelVisible = !friendsPanelVisible;
        if (friendsPanelVisible) {
            // The tab is created lazily and discarded when hidden or closed, so each show wraps
            // the same panel in a fresh tab; closing it with its own close button resets the
            // toggle state and the button label.
            if (friendsTab == null) {
                friendsTab = new javafx.scene.control.Tab("Friends", friendsPanel);
                friendsTab.setClosable(true);
                friendsTab.setOnClosed(e -> {
                    friendsPanelVisible = false;
                    friendsButton.setText("Friends");
                    friendsTab = null;
                });
            }
            // A tab can belong to the pane only once, so it is added only when not already
            // present.
            if (!rightTabPane.getTabs().contains(friendsTab)) {
                rightTabPane.getTabs().add(friendsTab);
            }
            rightTabPane.getSelectionModel().select(friendsTab);
            friendsButton.setText("Friends \u2713");
        } else {
            rightTabPane.getTabs().remove(friendsTab);
            friendsTab = null;
            friendsButton.setText("Friends");
        }
    }

    private void subscribeToLobbyChat() {
        // Lobby chat lives on /ws/common
        var sub = commonStompService.subscribe("/topic/lobby/chat", ChatMessage.class, msg ->
                Platform.runLater(() -> appendChatMessage(msg)));
        // subscribe returns null when it could not subscribe; in that case the user is told in
        // chat.
        if (sub != null) {
            log.info("Subscribed to lobby chat via common WebSocket (subId: {})", sub.getSubscriptionId());
        } else {
            log.warn("Failed to subscribe to lobby chat — common WebSocket not connected?");
            appendSystemMessage("Chat subscription failed — try refreshing");
        }
    }

    private void initFriendsService() {
        // Alerts use the saved alert settings and share the lobby's SoundService and primary
        // stage.
        AlertService alertService = new AlertService(AlertSettings.load());
        alertService.setPrimaryStage(sceneManager.getPrimaryStage());
        alertService.setSoundService(soundService);
        // The friend identity is the token's subject when a token exists, and otherwise the
        // display username.
        String userId = authService.getCurrentToken() != null
                ? authService.getCurrentToken().userInfo().sub() : username;
        friendsService = new FriendsService(commonStompService, alertService, userId);
        friendsPanel = new FriendsPanel(friendsService, userSettings);
        // Joining a friend's game sends a join for the friend's room over the RTS connection,
        // records it as currentRoomId and opens the room window; unlike joinRoom, no install or
        // patch check runs here.
        friendsPanel.setJoinGameHandler(friend -> {
            if (friend.getCurrentRoomId() != null) {
                stompService.send("/app/room/" + friend.getCurrentRoomId() + "/join", Map.of("username", username));
                currentRoomId = friend.getCurrentRoomId();
                sceneManager.showGameRoom(username, friend.getCurrentRoomId(), stompService);
            }
        });
        friendsService.subscribe();
        log.info("Friends service initialized");
    }

    @FXML
    private void onSettings() {
        // Opens the general Settings; game registrations may change there, so health and the
        // Create Room button are refreshed after it closes.
        SettingsDialog dialog = new SettingsDialog(sceneManager.getPrimaryStage(), userSettings);
        dialog.showAndWait();
        refreshGamesAfterSettings();
    }

    @FXML
    private void onCheckUpdates() {
        // A failed check or an up-to-date result only reports in chat. Only choosing DOWNLOAD in
        // the dialog starts a download, with a progress dialog updated through runLater.
        appendSystemMessage("Checking for updates...");
        UpdateChecker checker = new UpdateChecker(apiClient);
        checker.check().thenAccept(result -> Platform.runLater(() -> {
            if (result.status() == UpdateResult.Status.CHECK_FAILED) {
                appendSystemMessage("Update check failed: " + result.error());
                return;
            }
            if (!result.hasUpdate()) {
                appendSystemMessage("You're up to date (v" + PgnClientApplication.APP_VERSION + ")");
                return;
            }
            appendSystemMessage("Update available: v" + result.newVersion());
            UpdateDialog dialog = new UpdateDialog(sceneManager.getPrimaryStage(), result);
            // Closing the dialog counts as Cancel.
            ButtonType response = dialog.showAndWait().orElse(ButtonType.CANCEL);
            if (response != UpdateDialog.DOWNLOAD) return;

            UpdateProgressDialog progressDialog = new UpdateProgressDialog(sceneManager.getPrimaryStage(), result.newVersion());
            progressDialog.show();

            // A ZIP update is downloaded with the given checksum and extracted to a staging
            // directory, after which an external updater is launched and the app exits; otherwise
            // an installer is downloaded and launched.
            if (result.hasZipUpdate()) {
                // ZIP update path
                UpdateInstaller installer = new UpdateInstaller();
                installer.downloadAndExtract(result.updateUrl(), result.updateChecksum(),
                        progress -> Platform.runLater(() -> progressDialog.updateProgress(progress)))
                        .thenAccept(stagingDir -> Platform.runLater(() -> {
                            try {
                                progressDialog.setStatus("Applying update...");
                                installer.launchUpdaterAndExit(stagingDir);
                                // The app exits only if launching the updater did not throw; on
                                // failure it keeps running and the progress dialog shows the
                                // error.
                                Platform.exit();
                            } catch (Exception e) {
                                progressDialog.setFailed("Update failed: " + e.getMessage());
                            }
                        }))
                        .exceptionally(ex -> {
                            // Async failures arrive wrapped, so the cause is logged and shown when
                            // present.
                            var cause = ex.getCause() != null ? ex.getCause() : ex;
                            log.error("ZIP update failed", cause);
                            Platform.runLater(() -> progressDialog.setFailed("Update failed: " + cause.getMessage()));
                            return null;
                        });
            } else {
                // Installer download path
                UpdateDownloader downloader = new UpdateDownloader();
                downloader.download(result.downloadUrl(), progress -> Platform.runLater(() -> progressDialog.updateProgress(progress)))
                        .thenAccept(path -> Platform.runLater(() -> {
                            progressDialog.setInstalling();
                            downloader.launchInstaller(path);
                            Platform.exit();
                        }))
                        .exceptionally(ex -> {
                            // The error text is shortened for the dialog: a message containing
                            // that phrase becomes a file-in-use hint, and any other message over
                            // 80 characters becomes the generic retry line, so a 120-character
                            // message shows as "Download failed. Please try again."
                            String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                            if (msg != null && msg.contains("utilizado por otro proceso")) {
                                msg = "File is in use. Close any open installers and try again.";
                            } else if (msg != null && msg.length() > 80) {
                                msg = "Download failed. Please try again.";
                            }
                            final String cleanMsg = msg;
                            Platform.runLater(() -> progressDialog.setFailed(cleanMsg));
                            return null;
                        });
            }
        }));
    }

    @FXML
    private void onSendChat() {
        // Blank or whitespace-only input is ignored.
        String text = chatInput.getText().trim();
        if (text.isEmpty()) return;

        // When connected, the message goes only to the server and isn't appended here, so it
        // appears only if it comes back on the chat subscription. Without a connection it is shown
        // locally, and nobody else sees it.
        if (commonStompService != null && commonStompService.isConnected()) {
            ChatMessage msg = new ChatMessage();
            msg.setSender(username);
            msg.setContent(text);
            msg.setType("CHAT");
            commonStompService.send("/app/lobby/chat", msg);
        } else {
            appendChatLine(username, text);
        }
        // The input field is cleared in both cases.
        chatInput.clear();
    }

    @FXML
    private void onLogout() {
        // Nothing happens unless Yes is chosen. Teardown runs in order: close the room window,
        // stop both timers, shut down both connections, log out, then show the login screen.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Are you sure you want to log out?",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Logout");
        confirm.setHeaderText(null);
        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isEmpty() || result.get() != ButtonType.YES) return;

        log.info("Logout");
        if (sceneManager.isGameRoomOpen()) {
            sceneManager.closeGameRoom();
        }
        stopAutoRefresh();
        if (stompService != null) stompService.shutdown();
        if (commonStompService != null) commonStompService.shutdown();
        if (authService != null) authService.logout();
        sceneManager.showLoginAfterLogout();
    }

    private void startAutoRefresh() {
        // Ticks every 5000 ms on a daemon thread and measures the time since the previous tick.
        // After a 60-second suspend, the next tick sees about 60000 ms and reconnects instead of
        // polling.
        autoRefreshTimer = new java.util.Timer("pgn-room-refresh", true);
        autoRefreshTimer.scheduleAtFixedRate(new java.util.TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long drift = now - lastRefreshTime;
                // lastRefreshTime is updated on every tick, so only the first tick after a gap
                // triggers the reconnect.
                lastRefreshTime = now;
                // Detect sleep: normal interval is 5s, >15s means we slept
                if (drift > 15_000) {
                    log.info("Sleep detected (drift: {}ms), attempting reconnect...", drift);
                    Platform.runLater(() -> handleResumeFromSleep());
                } else {
                    Platform.runLater(() -> refreshRooms());
                }
            }
        }, 5000, 5000);
    }

    /**
     * An expired token is refreshed before reconnecting. If the refresh fails, the lobby is torn
     * down and the login screen shown, without the authService.logout call that onLogout makes.
     */
    private void handleResumeFromSleep() {
        appendSystemMessage("Reconnecting...");
        if (authService.isTokenExpired()) {
            log.info("Token expired after sleep, attempting refresh...");
            authService.refreshToken()
                .thenAccept(token -> Platform.runLater(() -> {
                    log.info("Token refreshed after sleep");
                    reconnectWebSocket();
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        log.warn("Token refresh failed after sleep, returning to login");
                        appendSystemMessage("Session expired. Please log in again.");
                        stopAutoRefresh();
                        if (stompService != null) stompService.shutdown();
                        if (commonStompService != null) commonStompService.shutdown();
                        sceneManager.showLogin();
                    });
                    return null;
                });
        } else {
            reconnectWebSocket();
        }
    }

    private void startBackgroundUpdateCheck() {
        // Checks every 30 minutes (30 × 60 × 1000 = 1,800,000 ms), starting 30 minutes after the
        // lobby opens. Only UPDATE_AVAILABLE posts a chat notice; other results are ignored.
        updateTimer = new java.util.Timer("pgn-update-check", true);
        updateTimer.scheduleAtFixedRate(new java.util.TimerTask() {
            @Override
            public void run() {
                new UpdateChecker(apiClient).check().thenAccept(result -> {
                    if (result.status() == UpdateResult.Status.UPDATE_AVAILABLE) {
                        Platform.runLater(() -> appendSystemMessage(
                                "Update available: v" + result.newVersion()
                                + (result.required() ? " (required)" : "")
                                + " — Check for Updates in login screen"));
                    }
                });
            }
        }, 30 * 60 * 1000, 30 * 60 * 1000);
    }

    private void reconnectWebSocket() {
        // Only the RTS connection is checked and reconnected here; if it is still connected, this
        // just refreshes the rooms.
        if (stompService != null && !stompService.isConnected()) {
            stompService.connect()
                .thenRun(() -> Platform.runLater(() -> {
                    setConnectionStatus(true);
                    appendSystemMessage("Reconnected");
                    refreshRooms();
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        setConnectionStatus(false);
                        appendSystemMessage("Reconnect failed: " + ex.getMessage());
                    });
                    return null;
                });
        } else {
            refreshRooms();
        }
    }

    private void stopAutoRefresh() {
        // Cancelling and then nulling the timer means a repeated call skips it.
        if (autoRefreshTimer != null) {
            autoRefreshTimer.cancel();
            autoRefreshTimer = null;
        }
        // The lobby is being left, so its update check stops too; the next lobby starts its own.
        if (updateTimer != null) updateTimer.cancel();
    }

    private void refreshRooms() {
        // Loading... stays until the reply comes; on failure it is replaced with a red Server
        // offline.
        statusLabel.setText("Loading...");
        apiClient.getRooms()
                .thenAccept(roomList -> Platform.runLater(() -> {
                    // Filter by the game selected in the game list
                    String selectedGame = gameList.getSelectionModel().getSelectedItem();
                    List<GameRoom> filtered = roomList;
                    if (selectedGame != null && !"All Games".equals(selectedGame)) {
                        // Strips the badge, meaning everything up to the first whitespace plus
                        // that whitespace; a badge, a space and a game name leaves just the name,
                        // which GAME_NAME_TO_ID maps back to its slug.
                        String cleanName = selectedGame.replaceAll("^\\S+\\s", "");
                        String gameId = GAME_NAME_TO_ID.getOrDefault(cleanName, "");
                        filtered = roomList.stream()
                                .filter(r -> gameId.equals(r.getGameType()))
                                .toList();
                    }
                    rooms.setAll(filtered);
                    // A successful poll clears the red of an earlier failed one.
                    statusLabel.setStyle("");
                    // The totals use the unfiltered list, so the label reads e.g. 2/7 rooms (2 for
                    // this game out of 7), while the player count covers all rooms. Players are
                    // counted per room, so a name listed in two rooms counts twice.
                    int totalPlayers = roomList.stream()
                            .mapToInt(r -> r.getPlayers() != null ? r.getPlayers().size() : 0)
                            .sum();
                    statusLabel.setText(filtered.size() + "/" + roomList.size() + " rooms");
                    playersOnlineLabel.setText(totalPlayers + " online");
                    updateOnlinePlayersList(roomList);
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        if (!statusLabel.getText().equals("Server offline")) {
                            statusLabel.setText("Server offline");
                            statusLabel.setStyle("-fx-text-fill: #e74c3c;");
                        }
                    });
                    log.debug("Failed to load rooms: {}", ex.getMessage());
                    return null;
                });
    }

    private void setConnectionStatus(boolean connected) {
        // The indicator is green when connected and red otherwise. The text changes only when the
        // state changes: a drop shows a red Disconnected plus a chat notice, and a recovery clears
        // the style.
        connectionIndicator.setFill(connected ? Color.web("#27ae60") : Color.web("#e74c3c"));
        if (!connected && wasConnected) {
            appendSystemMessage("Server disconnected \u2014 reconnecting...");
            statusLabel.setText("Disconnected");
            statusLabel.setStyle("-fx-text-fill: #e74c3c;");
        } else if (connected && !wasConnected) {
            statusLabel.setStyle("");
            statusLabel.setText("Connected");
        }
        wasConnected = connected;
    }

    /**
     * Ignored senders are dropped for every message type. JOIN and LEAVE show only when the
     * enter/exit setting is on, SYSTEM shows as a system line, and any other type becomes a chat
     * line that plays the message sound.
     */
    private void appendChatMessage(ChatMessage msg) {
        // Filter ignored users
        if (msg.getSender() != null && userSettings.isIgnored(msg.getSender()))
            return;

        switch (msg.getType()) {
            case "JOIN" -> {
                if (userSettings.isShowEnterExitInLobby())
                    appendSystemMessage(msg.getSender() + " joined the lobby");
            }
            case "LEAVE" -> {
                if (userSettings.isShowEnterExitInLobby())
                    appendSystemMessage(msg.getSender() + " left the lobby");
            }
            case "SYSTEM" -> appendSystemMessage(msg.getContent());
            default -> {
                appendChatLine(msg.getSender(), msg.getContent());
                soundService.play(SoundService.Sound.MESSAGE);
            }
        }
    }

    private void updateOnlinePlayersList(List<GameRoom> roomList) {
        // Returns early when the list is not part of the FXML layout.
        if (onlinePlayersList == null) return;
        // Unique usernames from all rooms (hosts + players), plus self
        java.util.TreeSet<String> players = new java.util.TreeSet<>();
        // A sorted set removes duplicate names across rooms, and the user is always included in
        // the count; the user plus one host who is also a player in two rooms gives Online: 2.
        players.add("\u25CF " + username);
        for (GameRoom room : roomList) {
            if (room.getHostUsername() != null && !room.getHostUsername().equals(username)) {
                players.add("\u25CF " + room.getHostUsername());
            }
            if (room.getPlayers() != null) {
                room.getPlayers().stream()
                        .filter(p -> !p.getUsername().equals(username))
                        .forEach(p -> players.add("\u25CF " + p.getUsername()));
            }
        }
        onlinePlayersList.setItems(FXCollections.observableArrayList(players));
        // A new cell factory is set on every call; its cells only set the text and one fixed
        // style.
        onlinePlayersList.setCellFactory(lv -> new javafx.scene.control.ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-text-fill: #ecf0f1; -fx-font-size: 13px;");
                }
            }
        });
        if (onlineCountLabel != null) {
            onlineCountLabel.setText("Online: " + players.size());
        }
    }

    /**
     * One renderer is shared by all lobby instances.
     */
    private static final EmoticonRenderer emoticonRenderer = new EmoticonRenderer();

    private void appendChatLine(String sender, String text) {
        // Lines look like [09:30] sender: text, and emoticons are converted only when that setting
        // is on.
        String time = LocalTime.now().format(TIME_FMT);
        String rendered = userSettings.isShowEmoticons()
                ? emoticonRenderer.replaceWithUnicode(text) : text;
        chatArea.appendText("[" + time + "] " + sender + ": " + rendered + "\n");
    }

    private void appendSystemMessage(String text) {
        String time = LocalTime.now().format(TIME_FMT);
        // System lines put an asterisk in place of the sender, e.g. [09:30] * Connected to lobby.
        chatArea.appendText("[" + time + "] * " + text + "\n");
    }
}
