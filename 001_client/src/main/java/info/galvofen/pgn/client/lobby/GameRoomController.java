/*
 * Drives one game room screen in the JavaFX client: it loads the room over REST, follows room and
 * chat updates over STOMP topics, and shows players, spectators, status and chat. Every room
 * snapshot, fetched or pushed, goes through updateRoomState on the FX thread. That method
 * refreshes the view, loads taunt sounds, runs the game health check once, and makes non-hosts
 * launch the game when the status turns IN_GAME. The host's Start runs a seven-second countdown on
 * its own thread, which an unready player interrupts; when it finishes, it sends the start message
 * and launches locally. The launching flag, countdownThread and button states are shared by the
 * countdown, launch and abort paths, and each path that ends or abandons a launch clears launching
 * and re-enables Start.
 */
package info.galvofen.pgn.client.lobby;

import info.galvofen.pgn.client.auth.AuthService;
import info.galvofen.pgn.client.games.health.GameHealth;
import info.galvofen.pgn.client.games.health.GameSetupDialog;
import info.galvofen.pgn.client.games.health.HealthState;
import info.galvofen.pgn.client.games.launcher.AoE2Launcher;
import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.launcher.GameDetector;
import info.galvofen.pgn.client.games.launcher.GameInstallation;
import info.galvofen.pgn.client.games.launcher.GameLauncher;
import info.galvofen.pgn.client.games.launcher.GameRegistry;
import info.galvofen.pgn.client.games.patcher.DirectPlayDetector;
import info.galvofen.pgn.client.games.patcher.DirectPlayDialog;
import info.galvofen.pgn.client.network.PgnApiClient;
import info.galvofen.pgn.client.network.StompService;
import info.galvofen.pgn.client.network.model.ChatMessage;
import info.galvofen.pgn.client.network.model.GameRoom;
import info.galvofen.pgn.client.network.model.RoomPlayer;
import info.galvofen.pgn.client.settings.UserSettings;
import info.galvofen.pgn.client.ui.EmoticonRenderer;
import info.galvofen.pgn.client.ui.SceneManager;
import info.galvofen.pgn.client.ui.SoundService;

import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.stomp.StompSession;

/**
 * Game room controller — FXML-backed with chat and game launch integration.
 *
 * Handles room lifecycle: ready → start → launch game process.
 * Integrates with GameRegistry for game path auto-detection
 * and DirectPlayDetector for DirectPlay status checks.
 */
public class GameRoomController {

    private static final Logger log = LoggerFactory.getLogger(GameRoomController.class);
    /**
     * 24-hour hour:minute stamp put in front of every chat and system line, e.g. a message at 2:05
     * pm shows as [14:05].
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Display names for room game-type ids; updateRoomState shows an id not listed here as the raw
     * id.
     */
    private static final Map<String, String> GAME_NAMES = Map.of(
            "rt3", "Railroad Tycoon 3",
            "aoe2", "Age of Empires II",
            "aoe3", "Age of Empires III",
            "ee", "Empire Earth",
            "shc", "Stronghold Crusader"
    );

    private final SceneManager sceneManager;
    private final PgnApiClient apiClient;
    private final AuthService authService;
    private final StompService stompService;
    private final String username;
    private final String roomId;

    /**
     * Backing lists for the two ListViews; updateRoomState replaces their whole contents with
     * setAll on each snapshot, so they mirror the last room received.
     */
    private final ObservableList<RoomPlayer> players = FXCollections.observableArrayList();
    private final ObservableList<RoomPlayer> spectators = FXCollections.observableArrayList();

    /**
     * Used both to find the install path for taunts and to detect and register the installation
     * before a launch.
     */
    private final GameRegistry gameRegistry = new GameRegistry();
    private final GameLauncher gameLauncher = new GameLauncher();
    /**
     * Settings are loaded once, when the controller is built.
     */
    private final SoundService soundService = new SoundService(UserSettings.load());

    /**
     * Last room snapshot; volatile because launchAoE2 reads it on a pool thread while the FX
     * thread replaces it.
     */
    private volatile GameRoom currentRoom;
    /**
     * Recomputed from every snapshot; the player cells read it to decide on kick buttons, and
     * onStart reads it to refuse non-hosts.
     */
    private boolean isHost;
    /**
     * Makes the game health check run at most once per controller, on the first snapshot that
     * carries a game type.
     */
    private boolean healthChecked = false;

    // JavaFX injected fields
    @FXML private Label roomTitleLabel;
    @FXML private Label gameTypeLabel;
    @FXML private Label roomStatusLabel;
    @FXML private Label playerCountLabel;
    @FXML private Label ratedLabel;
    @FXML private Label descriptionLabel;
    @FXML private Label countdownLabel;
    @FXML private ListView<RoomPlayer> playersList;
    @FXML private ListView<RoomPlayer> spectatorsList;
    @FXML private Button readyButton;
    @FXML private Button startButton;
    @FXML private Button leaveButton;
    @FXML private VBox settingsContainer;
    @FXML private TextArea chatArea;
    @FXML private TextField chatInput;

    // Translation
    private String translateTargetLang = "es"; // default: Spanish

    // AFK heartbeat: track last local mouse/keyboard activity
    private volatile long lastLocalActivity = System.currentTimeMillis();
    /**
     * Heartbeat timer created in setupActivityHeartbeat and cancelled in onLeave.
     */
    private java.util.Timer activityTimer;

    // Reentrancy guard: prevents the host from starting the launch twice.
    private volatile boolean launching = false;

    // Game sound effects
    private final info.galvofen.pgn.client.games.launcher.TauntLoader tauntLoader =
            new info.galvofen.pgn.client.games.launcher.TauntLoader();
    /**
     * Stays null until taunts load; while the install path is unknown it remains null, so each
     * later snapshot tries again.
     */
    private Map<String, info.galvofen.pgn.client.games.launcher.TauntLoader.TauntEntry> loadedTaunts;

    // Countdown task reference for interruption
    private volatile Thread countdownThread;
    // Shared emoticon renderer for chat text rendering
    private static final EmoticonRenderer emoticonRenderer = new EmoticonRenderer();

    public GameRoomController(SceneManager sceneManager, PgnApiClient apiClient,
                              AuthService authService, StompService stompService,
                              String username, String roomId) {
        this.sceneManager = sceneManager;
        this.apiClient = apiClient;
        this.authService = authService;
        this.stompService = stompService;
        this.username = username;
        this.roomId = roomId;
    }

    @FXML
    public void initialize() {
        // Start stays hidden until a snapshot shows this user is host. The lists get their cell
        // factories before any snapshot can arrive, and the topics are subscribed before the REST
        // fetch starts.
        countdownLabel.setVisible(false);
        startButton.setVisible(false);
        setupPlayersListView();
        setupSpectatorsListView();
        setupChatTranslation();
        setupActivityHeartbeat();
        subscribeToRoom();
        loadRoomState();
        log.info("GameRoom initialized: room={}, user={}", roomId, username);
    }

    /* ── AFK Heartbeat ── */

    private void setupActivityHeartbeat() {
        // Track local mouse/keyboard activity to prevent AFK kicks
        chatArea.setOnMouseMoved(e -> lastLocalActivity = System.currentTimeMillis());
        chatArea.setOnKeyPressed(e -> lastLocalActivity = System.currentTimeMillis());
        chatInput.setOnKeyPressed(e -> lastLocalActivity = System.currentTimeMillis());

        // Daemon timer, so it cannot keep the JVM alive. First tick after 30 s, then every 60 s. A
        // tick sends an empty activity message only if the user did something in the last minute:
        // a key 45 s ago sends, 90 s ago stays silent.
        activityTimer = new java.util.Timer("room-activity", true);
        activityTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long idle = System.currentTimeMillis() - lastLocalActivity;
                if (idle < 60_000) {
                    stompService.send("/app/room/" + roomId + "/activity", "{}");
                }
            }
        }, 30_000, 60_000);
    }

    /* ── Chat Translation ── */

    private void setupChatTranslation() {
        // Right-click menu on the chat area: one item translates the selection into the current
        // target language, and the submenu picks a language and translates at once.
        ContextMenu contextMenu = new ContextMenu();
        MenuItem translateItem = new MenuItem("Translate selected text");
        translateItem.setOnAction(e -> translateSelectedText());
        Menu langMenu = new Menu("Translate to...");
        // Map.of gives no iteration order, so the languages may appear in a different order in the
        // submenu from run to run.
        for (Map.Entry<String, String> entry : Map.of(
                "es", "Spanish", "en", "English", "pt", "Portuguese",
                "fr", "French", "de", "German", "ru", "Russian",
                "zh", "Chinese", "ja", "Japanese", "ko", "Korean"
        ).entrySet()) {
            MenuItem item = new MenuItem(entry.getValue());
            // The chosen language stays the target for later plain "Translate selected text"
            // requests too.
            item.setOnAction(e -> { translateTargetLang = entry.getKey(); translateSelectedText(); });
            langMenu.getItems().add(item);
        }
        contextMenu.getItems().addAll(translateItem, langMenu);
        chatArea.setContextMenu(contextMenu);
    }

    private void translateSelectedText() {
        String selected = chatArea.getSelectedText();
        if (selected == null || selected.isBlank()) {
            appendSystemMessage("Select text to translate first");
            return;
        }
        appendSystemMessage("Translating...");
        // The source language is left to the service as "auto". The reply is handled on the FX
        // thread, and a null result is reported as a failure.
        apiClient.translate(selected.trim(), "auto", translateTargetLang)
                .thenAccept(translated -> Platform.runLater(() -> {
                    if (translated != null) {
                        appendSystemMessage("[" + translateTargetLang.toUpperCase() + "] " + translated);
                    } else {
                        appendSystemMessage("Translation failed");
                    }
                }));
    }

    /* ── ListView Setup ── */

    private void setupPlayersListView() {
        playersList.setItems(players);
        // Each cell rebuilds its whole row on every update, so a row always reflects the current
        // ready state, host and isHost.
        playersList.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(RoomPlayer player, boolean empty) {
                super.updateItem(player, empty);
                if (empty || player == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                HBox hbox = new HBox(8);
                hbox.setAlignment(Pos.CENTER_LEFT);

                // Ready status indicator
                Circle readyDot = new Circle(5);
                // Green dot for a ready player, red for one who is not.
                readyDot.setFill(player.isReady() ?
                        Color.web("#27ae60") : Color.web("#e74c3c"));

                // Player name
                Label nameLabel = new Label(player.getUsername());
                nameLabel.setStyle("-fx-text-fill: #ecf0f1; -fx-font-size: 13px;");
                // The host's name is drawn bold orange instead of the default light text.
                if (currentRoom != null && player.getUsername().equals(currentRoom.getHostUsername())) {
                    nameLabel.setStyle("-fx-text-fill: #f39c12; -fx-font-size: 13px; -fx-font-weight: bold;");
                }

                // Rating badge
                Label ratingLabel = new Label("(" + player.getRating() + ")");
                ratingLabel.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px;");

                hbox.getChildren().addAll(readyDot, nameLabel, ratingLabel);

                // Kick button for host
                if (isHost && !player.getUsername().equals(username)) {
                    // Only the host sees a kick button, and never on their own row; the growing
                    // spacer pushes the button to the right edge.
                    Button kickBtn = new Button("X");
                    kickBtn.setStyle("-fx-background-color: #e74c3c; -fx-text-fill: white; " +
                            "-fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;");
                    kickBtn.setOnAction(e -> kickPlayer(player.getUsername()));
                    Region spacer = new Region();
                    HBox.setHgrow(spacer, Priority.ALWAYS);
                    hbox.getChildren().addAll(spacer, kickBtn);
                }

                setGraphic(hbox);
            }
        });
    }

    private void setupSpectatorsListView() {
        spectatorsList.setItems(spectators);
        // Spectators are plain grey names with no ready dot or rating.
        spectatorsList.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(RoomPlayer player, boolean empty) {
                super.updateItem(player, empty);
                if (empty || player == null) {
                    setText(null);
                    return;
                }
                setText(player.getUsername());
                setStyle("-fx-text-fill: #95a5a6;");
            }
        });
    }

    /* ── STOMP Subscription ── */

    private void subscribeToRoom() {
        // Without a connection nothing is subscribed and no close handler is added, so the room
        // shows only the REST snapshot.
        if (stompService == null || !stompService.isConnected()) {
            appendSystemMessage("Not connected to server");
            return;
        }

        // STOMP callbacks arrive off the FX thread, so both handlers hop onto it with runLater
        // before touching controls.
        StompSession.Subscription roomTopic = stompService.subscribe("/topic/room/" + roomId, GameRoom.class,
                room -> Platform.runLater(() -> updateRoomState(room)));

        StompSession.Subscription chatTopic = stompService.subscribe("/topic/room/" + roomId + "/chat", ChatMessage.class,
                msg -> Platform.runLater(() -> appendChatMessage(msg)));

        // The window exists once initialize has returned. When it closes the room's topics are
        // left, so a room left behind cannot launch the game or write here.
        Platform.runLater(() -> chatArea.getScene().getWindow().addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> {
            stompService.unsubscribe(roomTopic);
            stompService.unsubscribe(chatTopic);
        }));
    }

    private void loadRoomState() {
        // The fetch is asynchronous. On failure the error goes to chat and the log, and the screen
        // stays empty until a topic update arrives.
        apiClient.getRoom(roomId)
                .thenAccept(room -> Platform.runLater(() -> updateRoomState(room)))
                .exceptionally(ex -> {
                    Platform.runLater(() -> appendSystemMessage("Failed to load room: " + ex.getMessage()));
                    log.warn("Failed to load room {}: {}", roomId, ex.getMessage());
                    return null;
                });
    }

    /* ── State Updates ── */

    private void updateRoomState(GameRoom room) {
        // Captured before the overwrite so the IN_GAME branch below can tell a real change into
        // IN_GAME from a repeated snapshot.
        String previousStatus = currentRoom != null ? currentRoom.getStatus() : null;
        currentRoom = room;
        isHost = username.equals(room.getHostUsername());

        // Load game taunt sounds on first room state
        if (loadedTaunts == null && room.getGameType() != null) {
            // Taunts need both a known game definition and a registered install path; if either is
            // missing, loadedTaunts stays null.
            var gameDef = GameDefinition.getById(room.getGameType());
            if (gameDef != null) {
                var installPath = gameRegistry.getInstallPath(gameDef);
                if (installPath.isPresent()) {
                    loadedTaunts = tauntLoader.loadTaunts(gameDef, installPath.get());
                    if (!loadedTaunts.isEmpty()) {
                        // The hint only appears when at least one taunt was found.
                        appendSystemMessage("Taunts loaded: type a number (e.g. 11) to play");
                    }
                }
            }
        }

        // Check game health on first room state (once per room session)
        if (!healthChecked && room.getGameType() != null) {
            // Set before the check runs, so later snapshots never start a second check or add a
            // second listener.
            healthChecked = true;
            checkGameHealthOnEntry(room.getGameType());
        }

        roomTitleLabel.setText(room.getTitle());

        if (room.getDescription() != null && !room.getDescription().isBlank()) {
            descriptionLabel.setText(room.getDescription());
            descriptionLabel.setVisible(true);
        }

        // Show game-specific settings on the room screen — populate once
        if (settingsContainer.getChildren().isEmpty() && room.getGameType() != null) {
            // The settings panel is built from the first game type seen and added only while the
            // container is empty.
            settingsContainer.getChildren().add(new GameSettingsPanel(room.getGameType()));
        }

        gameTypeLabel.setText(GAME_NAMES.getOrDefault(room.getGameType(), room.getGameType()));
        roomStatusLabel.setText(room.getStatus());

        // Rated + patch + mod
        String ratedText = room.isRated() ? "Rated" : "Unrated";
        // Builds text such as "Rated | <patch> | <mod>", adding each part only when the room has
        // it.
        if (room.getPatchName() != null) ratedText += " | " + room.getPatchName();
        if (room.getModName() != null) ratedText += " | " + room.getModName();
        ratedLabel.setText(ratedText);

        // Players (null-safe)
        List<RoomPlayer> roomPlayers = room.getPlayers() != null ? room.getPlayers() : List.of();
        List<RoomPlayer> roomSpectators = room.getSpectators() != null ? room.getSpectators() : List.of();

        // Shows current against maximum, e.g. 3 players in an 8-seat room gives "3/8".
        playerCountLabel.setText(roomPlayers.size() + "/" + room.getMaxPlayers());
        players.setAll(roomPlayers);
        spectators.setAll(roomSpectators);

        // Start button: visible to the host only
        startButton.setVisible(isHost);

        // Enable start only if all players are ready
        boolean allReady = !roomPlayers.isEmpty() &&
                roomPlayers.stream().allMatch(RoomPlayer::isReady);
        // An empty player list counts as not ready, so Start stays disabled in an empty room.
        startButton.setDisable(!allReady);
        // A running countdown is interrupted as soon as any snapshot shows someone unready; the
        // countdown thread then calls abortCountdown.
        if (!allReady && countdownThread != null) {
            // Abort running countdown if a player unreadied
            countdownThread.interrupt();
        }

        // Ready button state
        RoomPlayer me = roomPlayers.stream()
                .filter(p -> p.getUsername().equals(username))
                .findFirst().orElse(null);
        // Spectators have no player row, so me is null and the Ready button keeps its previous
        // look.
        if (me != null) {
            readyButton.setText(me.isReady() ? "Not Ready" : "Ready");
            readyButton.setStyle(me.isReady()
                    ? "-fx-background-color: #e74c3c; -fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 4; -fx-padding: 8 20;"
                    : "-fx-background-color: #27ae60; -fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 4; -fx-padding: 8 20;");
        }

        // Color status label by room state
        switch (room.getStatus()) {
            // Statuses other than these three leave the label's style unchanged.
            case "WAITING" -> roomStatusLabel.setStyle("-fx-text-fill: #27ae60; -fx-font-weight: bold;");
            case "IN_GAME" -> {
                roomStatusLabel.setStyle("-fx-text-fill: #f39c12; -fx-font-weight: bold;");
                // Non-hosts launch game when status transitions to IN_GAME
                if (!isHost && !gameLauncher.isGameRunning() && !"IN_GAME".equals(previousStatus)) {
                    // The host is excluded because its own countdown calls launchGame. The
                    // previousStatus check stops repeated IN_GAME snapshots from relaunching, and
                    // isGameRunning stops a second process while one runs.
                    launchGame();
                }
            }
            case "FINISHED" -> roomStatusLabel.setStyle("-fx-text-fill: #95a5a6; -fx-font-weight: bold;");
        }

        playersList.refresh();
    }

    /* ── Game Health Check on Room Entry ── */

    private void checkGameHealthOnEntry(String gameType) {
        GameDefinition gameDef = GameDefinition.getById(gameType);
        // A game type with no definition gets no health check, and Ready stays as it is.
        if (gameDef == null) return;

        HealthState healthState = sceneManager.getHealthState();
        // A refresh is asked for first, so the value read below and the listener's events reflect
        // a fresh check.
        healthState.refresh(gameType);

        // CHECKING is an in-between state and is ignored; only a final result changes the room.
        ChangeListener<GameHealth> healthListener = (obs, oldValue, newHealth) -> {
            if (newHealth.status() == GameHealth.Status.CHECKING) return;
            Platform.runLater(() -> applyHealthToRoom(gameDef, newHealth));
        };
        healthState.healthProperty(gameType).addListener(healthListener);
        // The health state outlives the room, so the listener goes when the room window closes.
        chatArea.getScene().getWindow().addEventHandler(WindowEvent.WINDOW_HIDDEN,
                e -> healthState.healthProperty(gameType).removeListener(healthListener));

        // If the result is already final when the listener is attached, no change event will
        // follow, so it is applied here directly.
        GameHealth current = healthState.healthProperty(gameType).get();
        if (current.status() != GameHealth.Status.CHECKING) {
            Platform.runLater(() -> applyHealthToRoom(gameDef, current));
        }
    }

    private void applyHealthToRoom(GameDefinition gameDef, GameHealth health) {
        switch (health.status()) {
            // Only a READY result re-enables the Ready button after a failed or pending setup.
            case READY -> {
                readyButton.setDisable(false);
                appendSystemMessage(gameDef.name() + " ready");
            }
            case NEEDS_SETUP -> {
                readyButton.setDisable(true);
                appendSystemMessage(gameDef.name() + " needs setup — opening wizard...");
                GameSetupDialog dialog = new GameSetupDialog(sceneManager.getPrimaryStage(), gameDef, health);
                // The wizard's result comes back as a future. Refreshing health afterwards makes
                // the listener apply the new state, so a finished setup re-enables Ready.
                dialog.showAndWait().thenAccept(ok -> Platform.runLater(() -> {
                    sceneManager.getHealthState().refresh(gameDef.id());
                    if (!ok) {
                        appendSystemMessage("Setup cancelled — Ready stays disabled until the game is set up");
                    }
                }));
            }
            case NOT_INSTALLED -> {
                readyButton.setDisable(true);
                appendSystemMessage(gameDef.name() + " is not installed. Configure it in Settings → Games.");
            }
            // An error is only reported; the Ready button keeps its previous state.
            case ERROR -> appendSystemMessage("Health check error: " + health.message());
        }
    }

    /* ── Button Actions ── */

    @FXML
    private void onReady() {
        // Only the request is sent; the button's Ready or Not Ready label is updated from the next
        // room snapshot.
        if (stompService != null && stompService.isConnected()) {
            stompService.send("/app/room/" + roomId + "/ready",
                    Map.of("username", username));
        }
    }

    @FXML
    private void onStart() {
        // Non-hosts and clicks made during a countdown or launch are ignored.
        if (!isHost) return;
        if (launching) return; // reentrancy guard

        // Guard: all players must be ready before starting
        boolean allReady = !players.isEmpty() &&
                players.stream().allMatch(RoomPlayer::isReady);
        // Checked against the local player list, which mirrors the last snapshot.
        if (!allReady) {
            appendSystemMessage("All players must be ready before starting");
            return;
        }

        // Set launching flag before disabling the button or sending, so a
        // second click cannot start another launch.
        launching = true;
        startButton.setDisable(true);

        if (stompService != null && stompService.isConnected()) {
            appendSystemMessage("Starting game...");
            soundService.play(SoundService.Sound.GAME_STARTING);
            startCountdown();
        } else {
            // Without a connection nothing is sent, and launchAbandoned clears the flag so Start
            // can be pressed again.
            launchAbandoned();
        }
    }

    @FXML
    private void onLeave() {
        // The heartbeat timer is stopped before the room closes, so no more activity messages go
        // out for this room.
        if (activityTimer != null) { activityTimer.cancel(); activityTimer = null; }
        sceneManager.closeGameRoom();
    }

    @FXML
    private void onSendChat() {
        // Trimmed text is used both for the taunt lookup and for the message content.
        String text = chatInput.getText().trim();
        if (text.isEmpty()) return;

        // Game sound effect: if text matches a taunt number, play the sound
        if (loadedTaunts != null && loadedTaunts.containsKey(text)) {
            // A taunt matches only on exact text, e.g. typing "11". Its sound plays locally and is
            // echoed only in this chat; nothing is sent to the server.
            var taunt = loadedTaunts.get(text);
            appendChatLine(username, taunt.name() + " 🔊");
            taunt.play();
            chatInput.clear();
            return;
        }

        // When connected, there is no local echo: the line appears only when it comes back on the
        // room's chat topic.
        if (stompService != null && stompService.isConnected()) {
            ChatMessage msg = new ChatMessage();
            msg.setSender(username);
            msg.setContent(text);
            msg.setRoomId(roomId);
            msg.setType("CHAT");
            stompService.send("/app/room/" + roomId + "/chat", msg);
        } else {
            // Offline, the message is only shown locally.
            appendChatLine(username, text);
        }
        chatInput.clear();
    }

    private void kickPlayer(String playerName) {
        // The kick request carries the target's name. The chat note is written as soon as the
        // request is sent, whatever the server does with it.
        if (stompService != null && stompService.isConnected()) {
            stompService.send("/app/room/" + roomId + "/kick",
                    Map.of("username", playerName));
            appendSystemMessage("Kicked " + playerName);
        }
    }

    /* ── Game Launch (7-second countdown) ── */

    private void startCountdown() {
        // 7-second countdown before launching
        countdownLabel.setVisible(true);
        appendSystemMessage("Starting the game...");
        // Runs on its own thread so the sleeps do not block the FX thread; every UI change goes
        // back through runLater.
        countdownThread = new Thread(() -> {
            // Seven one-second steps, so the start message and launch come about seven seconds
            // after Start.
            for (int sec = 7; sec >= 1; sec--) {
                // Catches an interrupt that lands between sleeps; an interrupt during a sleep is
                // caught below. Both lead to abortCountdown instead of a launch.
                if (Thread.currentThread().isInterrupted()) {
                    // Countdown was interrupted (a player is no longer ready)
                    // — abort the launch.
                    Platform.runLater(this::abortCountdown);
                    return;
                }
                final int s = sec;
                // The label changes every second, while chat gets only odd seconds: 7, 5, 3 and 1.
                Platform.runLater(() -> {
                    countdownLabel.setText("Game starting in " + s + "...");
                    // Announce every other second to avoid chat spam
                    if (s % 2 == 1) appendSystemMessage(s + "...");
                });
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Interrupted during sleep → abort, don't launch
                    Platform.runLater(this::abortCountdown);
                    return;
                }
            }
            // Countdown completed normally → launch the game
            Platform.runLater(() -> {
                // Runs on the FX thread: the start message goes to the server first, then this
                // host launches its own game.
                countdownLabel.setText("Game launched!");
                appendSystemMessage("Game launched!");
                stompService.send("/app/room/" + roomId + "/start",
                        Map.of("username", username));
                launchGame();
            });
        }, "pgn-countdown");
        // Daemon, so an unfinished countdown does not keep the JVM alive.
        countdownThread.setDaemon(true);
        countdownThread.start();
    }

    private void abortCountdown() {
        // Called on the FX thread by the countdown; it clears countdownThread and launching so the
        // host can press Start again.
        countdownLabel.setText("Launch aborted");
        appendSystemMessage("Launch aborted — a player is not ready");
        soundService.play(SoundService.Sound.ALERT);
        countdownThread = null;
        launching = false;
        startButton.setDisable(false);
        // Auto-hide the aborted label after 3 seconds
        java.util.Timer timer = new java.util.Timer(true);
        // A one-off daemon timer hides the label after 3000 ms, going back through runLater to
        // touch it.
        timer.schedule(new TimerTask() {
            @Override public void run() {
                Platform.runLater(() -> countdownLabel.setVisible(false));
            }
        }, 3000);
    }

    private void launchGame() {
        // No snapshot yet means no game type, so nothing can launch.
        if (currentRoom == null) return;

        GameDefinition gameDef = GameDefinition.getById(currentRoom.getGameType());
        if (gameDef == null) {
            // Each early return goes through launchAbandoned, so the host can press Start again
            // after fixing the problem.
            appendSystemMessage("Unknown game type: " + currentRoom.getGameType());
            launchAbandoned();
            return;
        }

        // Try to detect/validate game installation
        Optional<GameInstallation> installation = gameRegistry.detectAndRegister(gameDef);
        // Detection also registers the installation; an empty result means the game is neither
        // configured nor found.
        if (installation.isEmpty()) {
            appendSystemMessage(gameDef.name() + " not configured. Open Settings → Games.");
            launchAbandoned();
            return;
        }

        Path installPath = Path.of(installation.get().getPath());

        // Pre-flight: verify the required game files are present
        GameDetector detector = new GameDetector();
        // Checks that the required files are present before any process starts, reporting the
        // first missing one.
        Optional<String> missing = detector.findMissingFile(gameDef, installPath);
        if (missing.isPresent()) {
            appendSystemMessage("Game installation incomplete at " + installPath
                    + " (missing: " + missing.get() + "). Fix in Settings → Games.");
            launchAbandoned();
            return;
        }

        // Check DirectPlay for games that need it (AoE2 is skipped)
        if (DirectPlayDetector.requiresDirectPlay(gameDef.id())
                && !"aoe2".equals(gameDef.id())) {
            // Only games that need DirectPlay are checked, and AoE2 is left out of the check.
            DirectPlayDetector dpDetector = new DirectPlayDetector();
            DirectPlayDetector.DirectPlayStatus dpStatus = dpDetector.detect(installPath);

            if (!dpStatus.functional()) {
                appendSystemMessage("DirectPlay check: " + dpStatus.message());
                DirectPlayDialog dialog = new DirectPlayDialog(
                        sceneManager.getPrimaryStage(), dpStatus);
                // The dialog blocks until the user chooses; closing it without a choice counts as
                // CANCEL and abandons the launch.
                ButtonType response = dialog.showAndWait().orElse(ButtonType.CANCEL);

                if (response == DirectPlayDialog.ENABLE_AUTO) {
                    appendSystemMessage("Enabling DirectPlay...");
                    // Only a successful automatic enable lets the launch go on; a failed one
                    // abandons it after showing the result.
                    DirectPlayDetector.EnableResult result = dpDetector.enableDirectPlay();
                    appendSystemMessage(result.message());
                    if (!result.success()) {
                        launchAbandoned();
                        return;
                    }
                } else if (response == DirectPlayDialog.MANUAL) {
                    appendSystemMessage("Please enable DirectPlay manually and try again");
                    launchAbandoned();
                    return;
                } else {
                    launchAbandoned();
                    return;
                }
            } else {
                appendSystemMessage("DirectPlay: " + dpStatus.message());
            }
        }

        appendSystemMessage("Launching " + gameDef.name() + "...");
        // Both buttons stay disabled while the game runs; each launch path re-enables them when it
        // ends.
        readyButton.setDisable(true);
        startButton.setDisable(true);

        // AoE2 uses its own launcher instead of the standard process launch.
        if ("aoe2".equals(gameDef.id())) {
            // AoE2 goes through its own launcher on a pool thread; every other game uses the
            // standard process launch.
            launchAoE2(installPath);
        } else {
            // Standard launch for other games
            gameLauncher.launch(gameDef, installPath).thenAccept(launchResult ->
                Platform.runLater(() -> {
                    // Runs when the launcher's future completes. Success reports the exit code and
                    // failure the error, and both restore the buttons and clear the launch state.
                    if (launchResult.success()) {
                        appendSystemMessage("Game exited (code: " + launchResult.exitCode() + ")");
                    } else {
                        appendSystemMessage("Launch failed: " + launchResult.error());
                    }
                    readyButton.setDisable(false);
                    startButton.setDisable(false);
                    countdownLabel.setVisible(false);
                    countdownThread = null;
                    launching = false;
                })
            );
        }
    }

    /** A launch that stops before the game runs lets the host press Start again, as abortCountdown does. */
    private void launchAbandoned() {
        // Resets the same state abortCountdown does, without the abort message, sound or label
        // change.
        countdownThread = null;
        launching = false;
        startButton.setDisable(false);
    }

    /** Launch AoE2 via AoE2Launcher. */
    private void launchAoE2(Path installPath) {
        // Runs on the common fork-join pool because the launch blocks. It reads currentRoom and
        // players off the FX thread, which is why currentRoom is volatile.
        CompletableFuture.runAsync(() -> {
            try {
                String patchName = currentRoom.getPatchName();
                AoE2Launcher launcher = new AoE2Launcher();
                AoE2Launcher.AoE2LaunchConfig config = new AoE2Launcher.AoE2LaunchConfig();
                config.gameDir = installPath;
                config.patchName = patchName;
                config.modName = currentRoom.getModName();
                // A room with one player or fewer is launched as single player, e.g. a host alone
                // in the room.
                config.singlePlayer = players.size() <= 1;

                launcher.launch(config);

                // Reached once launch returns without throwing; the buttons and launching flag are
                // restored on the FX thread.
                Platform.runLater(() -> {
                    appendSystemMessage("AoE2 launched with PGN shared memory");
                    readyButton.setDisable(false);
                    startButton.setDisable(false);
                    countdownLabel.setVisible(false);
                    launching = false;
                });
            } catch (Exception | LinkageError e) {
                // LinkageError is caught as well as Exception, so errors such as a class or native
                // library that fails to load also reach the chat instead of ending the task
                // silently.
                log.error("AoE2 launch failed", e);
                Platform.runLater(() -> {
                    appendSystemMessage("AoE2 launch failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    readyButton.setDisable(false);
                    startButton.setDisable(false);
                    countdownLabel.setVisible(false);
                    launching = false;
                });
            }
        });
    }

    /* ── Chat Helpers ── */

    private void appendChatMessage(ChatMessage msg) {
        // Known types become system lines. Anything else, including plain CHAT and this user's own
        // messages coming back from the server, is shown as a chat line with the message sound.
        switch (msg.getType()) {
            case "JOIN" -> appendSystemMessage(msg.getSender() + " joined");
            case "LEAVE" -> appendSystemMessage(msg.getSender() + " left");
            case "SYSTEM" -> appendSystemMessage(msg.getContent());
            case "GAME_START" -> appendSystemMessage("Game started!");
            case "GAME_END" -> appendSystemMessage("Game ended. " + msg.getContent());
            default -> {
                appendChatLine(msg.getSender(), msg.getContent());
                soundService.play(SoundService.Sound.MESSAGE);
            }
        }
    }

    private void appendChatLine(String sender, String text) {
        String time = java.time.LocalTime.now().format(TIME_FMT);
        // Emoticon codes in the text are replaced with Unicode characters before the line is
        // added; sender names are left as they are.
        String rendered = emoticonRenderer.replaceWithUnicode(text);
        chatArea.appendText("[" + time + "] " + sender + ": " + rendered + "\n");
    }

    private void appendSystemMessage(String text) {
        String time = java.time.LocalTime.now().format(TIME_FMT);
        // System lines use a "*" marker in place of a sender, e.g. "[14:05] * Game started!".
        chatArea.appendText("[" + time + "] * " + text + "\n");
    }
}
