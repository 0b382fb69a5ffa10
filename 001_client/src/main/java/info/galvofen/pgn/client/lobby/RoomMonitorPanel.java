/*
 * A moderator window that lists the server's game rooms on the left and, on the right, opens one
 * chat tab for each room the moderator double-clicks. The room list is filled asynchronously from
 * PgnApiClient.getRooms and replaced as a whole on each refresh. Each tab owns a STOMP
 * subscription to that room's chat topic. monitoredRooms maps room id to tab, so a second
 * double-click selects the existing tab instead of subscribing again. Moderation actions in a tab
 * go through ModerationService and are also echoed into that tab's text area, and hiding the
 * window runs every tab's close handler.
 */
package info.galvofen.pgn.client.lobby;

import info.galvofen.pgn.client.network.PgnApiClient;
import info.galvofen.pgn.client.network.StompService;
import info.galvofen.pgn.client.network.model.ChatMessage;
import info.galvofen.pgn.client.network.model.GameRoom;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.stomp.StompSession;

/**
 * Moderator Room Monitor Panel.
 * <p>
 * Browse active game rooms, monitor their chat in read-only mode,
 * send system messages, and close rooms.
 */
public class RoomMonitorPanel extends Stage {

    private static final Logger log = LoggerFactory.getLogger(RoomMonitorPanel.class);
    /**
     * Times come from the client clock at the moment a line is appended, not from the message, in
     * 24-hour form such as 14:05:09.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final PgnApiClient apiClient;
    private final StompService stompService;
    private final ModerationService moderationService;

    /**
     * Backing list of roomsList; refreshRooms replaces its contents with setAll on the FX thread,
     * so the ListView updates in place.
     */
    private final ObservableList<GameRoom> rooms = FXCollections.observableArrayList();
    private final TabPane chatTabs = new TabPane();
    /**
     * Room id to its open chat tab; monitorRoom adds an entry when it creates a tab and that tab's
     * close handler removes it.
     */
    private final Map<String, Tab> monitoredRooms = new HashMap<>();

    /**
     * Assigned in createRoomListPane, which the constructor calls before any handler can read it.
     */
    private ListView<GameRoom> roomsList;

    public RoomMonitorPanel(Stage owner, PgnApiClient apiClient, StompService stompService,
                             ModerationService moderationService) {
        this.apiClient = apiClient;
        this.stompService = stompService;
        this.moderationService = moderationService;

        initOwner(owner);
        setTitle("Room Monitor — Moderation");
        setWidth(900);
        setHeight(600);
        setMinWidth(700);
        setMinHeight(400);

        SplitPane root = new SplitPane();
        // The room list takes the left 30 percent of the width, about 270 pixels of the initial
        // 900.
        root.setDividerPositions(0.3);
        root.setStyle("-fx-background-color: #1a2332;");

        VBox roomListPane = createRoomListPane();
        VBox chatPane = createChatPane();

        root.getItems().addAll(roomListPane, chatPane);

        Scene scene = new Scene(root);
        // The stylesheet is optional; if the resource is absent the window keeps only its inline
        // styles.
        var css = getClass().getResource("/css/dark-theme.css");
        if (css != null) scene.getStylesheets().add(css.toExternalForm());
        setScene(scene);

        // The first fetch starts while the window is being built, and the list stays empty until
        // that request completes.
        refreshRooms();
        // Closing the window closes every chat tab and so ends its subscription.
        setOnHidden(e -> {
            // Each handler removes its map entry and unsubscribes before the tab list is cleared.
            // Only monitorRoom adds tabs, and it always sets a close handler, so getOnClosed is
            // not null here.
            chatTabs.getTabs().forEach(tab -> tab.getOnClosed().handle(e));
            chatTabs.getTabs().clear();
        });
    }

    private VBox createRoomListPane() {
        VBox pane = new VBox(8);
        pane.setPadding(new Insets(10));
        pane.setStyle("-fx-background-color: #0f1923;");

        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);

        Label title = new Label("ACTIVE ROOMS");
        title.setStyle("-fx-text-fill: #3498db; -fx-font-weight: bold;");

        Button refreshBtn = new Button("Refresh");
        refreshBtn.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; -fx-font-size: 11px;");
        refreshBtn.setOnAction(e -> refreshRooms());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        header.getChildren().addAll(title, spacer, refreshBtn);

        roomsList = new ListView<>(rooms);
        roomsList.setStyle("-fx-background-color: transparent;");
        VBox.setVgrow(roomsList, Priority.ALWAYS);

        // A non-empty cell shows the title over a line such as 'host | 2/4 | status', where a null
        // player list counts as 0. Empty cells clear both text and graphic because cells are
        // reused for other rows.
        roomsList.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(GameRoom room, boolean empty) {
                super.updateItem(room, empty);
                if (empty || room == null) {
                    setText(null); setGraphic(null);
                } else {
                    VBox box = new VBox(2);
                    Label nameLabel = new Label(room.getTitle());
                    nameLabel.setStyle("-fx-text-fill: #ecf0f1; -fx-font-weight: bold;");
                    Label detailLabel = new Label(room.getHostUsername() + " | "
                            + (room.getPlayers() != null ? room.getPlayers().size() : 0)
                            + "/" + room.getMaxPlayers() + " | " + room.getStatus());
                    detailLabel.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px;");
                    box.getChildren().addAll(nameLabel, detailLabel);
                    setGraphic(box);
                    setStyle("-fx-background-color: transparent;");
                }
            }
        });

        roomsList.setOnMouseClicked(event -> {
            // Only a double-click opens a tab; a single click just selects the row that is then
            // read here.
            if (event.getClickCount() == 2) {
                GameRoom selected = roomsList.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    monitorRoom(selected);
                }
            }
        });

        Label hint = new Label("Double-click to monitor a room's chat");
        hint.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 10px; -fx-font-style: italic;");

        pane.getChildren().addAll(header, roomsList, hint);
        return pane;
    }

    private VBox createChatPane() {
        VBox pane = new VBox();
        pane.setStyle("-fx-background-color: #1a2332;");

        // ALL_TABS puts a close button on every tab, which is how the moderator stops monitoring a
        // single room.
        chatTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
        chatTabs.setStyle("-fx-background-color: #1a2332;");
        VBox.setVgrow(chatTabs, Priority.ALWAYS);

        pane.getChildren().add(chatTabs);
        return pane;
    }

    /** Start monitoring a room's chat */
    private void monitorRoom(GameRoom room) {
        if (monitoredRooms.containsKey(room.getId())) {
            chatTabs.getSelectionModel().select(monitoredRooms.get(room.getId()));
            return;
        }

        VBox chatBox = new VBox(5);
        chatBox.setPadding(new Insets(5));

        TextArea chatArea = new TextArea();
        chatArea.setEditable(false);
        chatArea.setWrapText(true);
        chatArea.setStyle("-fx-control-inner-background: #1e2d3d; -fx-text-fill: #ecf0f1; -fx-font-size: 11px;");
        VBox.setVgrow(chatArea, Priority.ALWAYS);

        // Moderation actions bar
        HBox actionsBar = new HBox(8);
        actionsBar.setAlignment(Pos.CENTER_LEFT);
        actionsBar.setPadding(new Insets(5, 0, 0, 0));

        TextField sysMessageField = new TextField();
        sysMessageField.setPromptText("System message...");
        sysMessageField.setStyle("-fx-background-color: #1e2d3d; -fx-text-fill: #ecf0f1;");
        HBox.setHgrow(sysMessageField, Priority.ALWAYS);

        Button sendSysBtn = new Button("Send [SYSTEM]");
        sendSysBtn.setStyle("-fx-background-color: #f39c12; -fx-text-fill: white; -fx-font-size: 11px;");
        // Blank or whitespace-only input is ignored. The local echo is written at once and does
        // not wait for any server reply.
        sendSysBtn.setOnAction(e -> {
            String msg = sysMessageField.getText().trim();
            if (!msg.isEmpty()) {
                moderationService.sendSystemMessage(room.getId(), msg);
                appendToChat(chatArea, "[SYSTEM]", msg);
                sysMessageField.clear();
            }
        });

        Button closeRoomBtn = new Button("Close Room");
        closeRoomBtn.setStyle("-fx-background-color: #e74c3c; -fx-text-fill: white; -fx-font-size: 11px;");
        closeRoomBtn.setOnAction(e -> {
            // showAndWait blocks this handler until the dialog closes, and only an explicit YES
            // calls closeRoom. The tab stays open afterwards and keeps its subscription.
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Close room \"" + room.getTitle() + "\"? All players will be kicked.",
                ButtonType.YES, ButtonType.NO);
            confirm.showAndWait().ifPresent(btn -> {
                if (btn == ButtonType.YES) {
                    moderationService.closeRoom(room.getId());
                    appendToChat(chatArea, "[MOD]", "Room closed");
                }
            });
        });

        actionsBar.getChildren().addAll(sysMessageField, sendSysBtn, closeRoomBtn);
        chatBox.getChildren().addAll(chatArea, actionsBar);

        // Subscribe to room chat; closing the tab ends the subscription.
        StompSession.Subscription subscription = stompService.subscribe("/topic/room/" + room.getId() + "/chat",
            ChatMessage.class, msg -> Platform.runLater(() -> appendChatMessage(chatArea, msg)));

        Tab tab = new Tab(room.getTitle(), chatBox);
        // Removing the map entry lets a later double-click on the same room create a fresh tab and
        // subscription.
        tab.setOnClosed(e -> {
            monitoredRooms.remove(room.getId());
            stompService.unsubscribe(subscription);
            log.info("Stopped monitoring room: {}", room.getId());
        });

        monitoredRooms.put(room.getId(), tab);
        chatTabs.getTabs().add(tab);
        chatTabs.getSelectionModel().select(tab);

        appendToChat(chatArea, "[MOD]", "Monitoring started for room: " + room.getTitle());
        log.info("Monitoring room: {} ({})", room.getTitle(), room.getId());
    }

    private void refreshRooms() {
        // A failure only logs a warning and leaves the previous list shown. The success path
        // switches to the FX thread before replacing the items.
        apiClient.getRooms()
            .thenAccept(list -> Platform.runLater(() -> rooms.setAll(list)))
            .exceptionally(ex -> {
                log.warn("Failed to refresh rooms: {}", ex.getMessage());
                return null;
            });
    }

    private void appendChatMessage(TextArea chatArea, ChatMessage msg) {
        // JOIN and LEAVE become lines such as '* name joined', SYSTEM uses the [SYSTEM] tag, and
        // every other type is shown as sender and content.
        switch (msg.getType()) {
            case "JOIN" -> appendToChat(chatArea, "*", msg.getSender() + " joined");
            case "LEAVE" -> appendToChat(chatArea, "*", msg.getSender() + " left");
            case "SYSTEM" -> appendToChat(chatArea, "[SYSTEM]", msg.getContent());
            default -> appendToChat(chatArea, msg.getSender(), msg.getContent());
        }
    }

    private void appendToChat(TextArea chatArea, String sender, String text) {
        String time = LocalTime.now().format(TIME_FMT);
        // Produces lines such as '[14:05:09] [MOD]: Room closed'. The trailing newline makes the
        // next append start on a fresh line.
        chatArea.appendText("[" + time + "] " + sender + ": " + text + "\n");
    }
}
