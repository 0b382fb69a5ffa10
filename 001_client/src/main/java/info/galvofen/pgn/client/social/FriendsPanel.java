/*
 * Builds a side panel with a header showing the online count and an add button, a search field, a
 * filtered friends list with per-friend context menus, and a tabbed chat area. The friends list is
 * a live view over the service's observable list, so search only changes the predicate and never
 * copies entries. Chat tabs are tracked in openChats by friend id, and each tab's user data holds
 * its TextArea. Both openChat and onMessageReceived use that map to find the tab, and closing a
 * tab removes its entry. The constructor registers this panel as the service's message and event
 * handler, so incoming messages and presence changes flow back into the tabs and the count.
 */
package info.galvofen.pgn.client.social;

import info.galvofen.pgn.client.settings.UserSettings;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

public class FriendsPanel extends VBox {
    /**
     * Gives 24-hour stamps such as 14:05, put in front of every chat line, sent or received.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm");
    private final FriendsService friendsService;
    private final UserSettings userSettings;
    private ListView<FriendEntry> friendsListView;
    private TextField searchField;
    private Label onlineCountLabel;
    private TabPane chatTabs;
    /**
     * Holds at most one tab per friend id; an entry is removed when its tab closes, so reopening a
     * chat builds a new tab with empty history.
     */
    private final Map<String, Tab> openChats = new HashMap<>();
    /**
     * Stays null until setJoinGameHandler is called; while it is null, the Join Game item does
     * nothing.
     */
    private Consumer<FriendEntry> joinGameHandler;

    public FriendsPanel(FriendsService friendsService, UserSettings userSettings) {
        this.friendsService = friendsService;
        this.userSettings = userSettings;
        setSpacing(0);
        setPrefWidth(260);
        setStyle("-fx-background-color: #0f1923; -fx-border-color: #34495e; -fx-border-width: 0 0 0 1;");

        // Order matters: createHeader sets onlineCountLabel and createSearchBar sets searchField
        // before createFriendsList reads both, so swapping them would throw a
        // NullPointerException.
        getChildren().addAll(
            createHeader(),
            createSearchBar(),
            createFriendsList(),
            createChatArea()
        );

        // Wire up message handling
        friendsService.setMessageHandler(this::onMessageReceived);
        // Registered after createChatArea has built chatTabs, because an incoming message can open
        // a tab straight away.
        friendsService.setEventHandler(this::onFriendEvent);
    }

    /**
     * Invoked only from the Join Game menu item, and it receives the clicked FriendEntry.
     */
    public void setJoinGameHandler(Consumer<FriendEntry> handler) {
        this.joinGameHandler = handler;
    }

    private HBox createHeader() {
        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(8, 10, 8, 10));
        header.setStyle("-fx-background-color: #0a0e14; -fx-border-color: #34495e; -fx-border-width: 0 0 1 0;");

        Label title = new Label("FRIENDS");
        title.setStyle("-fx-text-fill: #3498db; -fx-font-weight: bold; -fx-font-size: 12px;");

        onlineCountLabel = new Label("0 online");
        onlineCountLabel.setStyle("-fx-text-fill: #27ae60; -fx-font-size: 11px;");

        Region spacer = new Region();
        // The growing spacer pushes the add button to the right edge of the header.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button addBtn = new Button("+");
        addBtn.setStyle("-fx-background-color: #27ae60; -fx-text-fill: white; -fx-font-weight: bold; " +
                        "-fx-background-radius: 12; -fx-min-width: 24; -fx-min-height: 24; " +
                        "-fx-max-width: 24; -fx-max-height: 24; -fx-cursor: hand;");
        addBtn.setOnAction(e -> showAddFriendDialog());

        header.getChildren().addAll(title, onlineCountLabel, spacer, addBtn);
        return header;
    }

    private HBox createSearchBar() {
        HBox bar = new HBox(5);
        bar.setPadding(new Insets(5, 10, 5, 10));

        searchField = new TextField();
        searchField.setPromptText("Search friends...");
        searchField.setStyle("-fx-background-color: #1e2d3d; -fx-text-fill: #ecf0f1; " +
                             "-fx-prompt-text-fill: #95a5a6; -fx-border-color: #34495e; " +
                             "-fx-border-radius: 4; -fx-background-radius: 4;");
        HBox.setHgrow(searchField, Priority.ALWAYS);

        bar.getChildren().add(searchField);
        return bar;
    }

    private VBox createFriendsList() {
        VBox container = new VBox();
        VBox.setVgrow(container, Priority.ALWAYS);

        // Filtered list for search
        FilteredList<FriendEntry> filtered = new FilteredList<>(friendsService.getFriendsList(), f -> true);

        // Every keystroke replaces the predicate. Matching is a case-insensitive substring check
        // on display name or username, and blank text shows everyone. For example, "ann" matches
        // "Joanna".
        searchField.textProperty().addListener((obs, old, val) -> {
            filtered.setPredicate(f -> {
                if (val == null || val.isBlank()) return true;
                String lower = val.toLowerCase();
                return f.getDisplayName().toLowerCase().contains(lower) ||
                       (f.getUsername() != null && f.getUsername().toLowerCase().contains(lower));
            });
        });

        friendsListView = new ListView<>(filtered);
        friendsListView.setStyle("-fx-background-color: transparent; -fx-border-color: transparent;");
        VBox.setVgrow(friendsListView, Priority.ALWAYS);

        // Cells are reused while scrolling, so each update rebuilds the graphic and menu for the
        // current friend. Empty rows clear both so no stale friend stays visible.
        friendsListView.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(FriendEntry friend, boolean empty) {
                super.updateItem(friend, empty);
                if (empty || friend == null) {
                    setGraphic(null);
                    setContextMenu(null);
                } else {
                    setGraphic(createFriendCell(friend));
                    setContextMenu(createFriendContextMenu(friend));
                }
            }
        });

        // Update online count when list changes
        friendsService.getFriendsList().addListener((ListChangeListener<FriendEntry>) c -> {
            // Recounts on every add, remove or replace in the service list.
            updateOnlineCount();
        });
        // Counted once now as well, for friends the service already holds.
        updateOnlineCount();

        container.getChildren().add(friendsListView);
        return container;
    }

    private HBox createFriendCell(FriendEntry friend) {
        HBox cell = new HBox(8);
        cell.setAlignment(Pos.CENTER_LEFT);
        cell.setPadding(new Insets(4, 0, 4, 0));

        // Presence dot
        Circle presenceDot = new Circle(5);
        // Grey is used when presence is null; otherwise the presence colour must be a string that
        // Color.web can parse.
        presenceDot.setFill(Color.web(friend.getPresence() != null ? friend.getPresence().getColor() : "#95a5a6"));

        // Name with badge
        Label nameLabel = new Label(friend.getBadge() + " " + friend.getDisplayName());
        // The text colour comes from the entry and is placed directly into the inline CSS.
        nameLabel.setStyle("-fx-text-fill: " + friend.getDisplayColor() + "; -fx-font-size: 12px;");

        cell.getChildren().addAll(presenceDot, nameLabel);

        // Game activity indicator
        if (friend.isPlayingGame()) {
            // A game name wins over a status message. The status is shown only when the friend is
            // not playing and the text is not blank.
            Label gameLabel = new Label(friend.getCurrentGame());
            gameLabel.setStyle("-fx-text-fill: #3498db; -fx-font-size: 10px;");
            cell.getChildren().add(gameLabel);
        } else if (friend.getStatusMessage() != null && !friend.getStatusMessage().isBlank()) {
            Label statusLabel = new Label(friend.getStatusMessage());
            statusLabel.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 10px; -fx-font-style: italic;");
            // Capped at 100 pixels, so longer status text is cut and ends with "...".
            statusLabel.setMaxWidth(100);
            statusLabel.setEllipsisString("...");
            cell.getChildren().add(statusLabel);
        }

        return cell;
    }

    private ContextMenu createFriendContextMenu(FriendEntry friend) {
        ContextMenu menu = new ContextMenu();

        MenuItem chatItem = new MenuItem("Send Message");
        chatItem.setOnAction(e -> openChat(friend));

        MenuItem profileItem = new MenuItem("View Profile");

        MenuItem copyNameItem = new MenuItem("Copy Username");
        copyNameItem.setOnAction(e -> {
            var clipboard = Clipboard.getSystemClipboard();
            var content = new ClipboardContent();
            content.putString(friend.getUsername());
            clipboard.setContent(content);
        });

        // The base order is Send Message, View Profile, separator, Copy Username. The Join Game
        // item below is inserted at index 1, so it lands right under Send Message and pushes View
        // Profile down.
        menu.getItems().addAll(chatItem, profileItem, new SeparatorMenuItem(), copyNameItem);

        // A room id is needed as well, so the join handler always gets a friend with somewhere to
        // join.
        if (friend.isPlayingGame() && friend.getCurrentRoomId() != null) {
            MenuItem joinItem = new MenuItem("Join Game");
            joinItem.setStyle("-fx-text-fill: #27ae60;");
            joinItem.setOnAction(e -> {
                if (joinGameHandler != null) joinGameHandler.accept(friend);
            });
            menu.getItems().add(1, joinItem);
        }

        MenuItem aliasItem = new MenuItem("Set Nickname");
        aliasItem.setOnAction(e -> {
            TextInputDialog dialog = new TextInputDialog(friend.getAlias() != null ? friend.getAlias() : "");
            dialog.setTitle("Set Nickname");
            dialog.setHeaderText("Set a nickname for " + friend.getUsername());
            dialog.setContentText("Nickname:");
            dialog.showAndWait().ifPresent(alias -> {
                // Blank input, such as all spaces, is sent as null to clear the nickname. Cancel
                // yields no value, so nothing is sent. Non-blank text is passed untrimmed.
                friendsService.setAlias(friend.getFriendId(), alias.isBlank() ? null : alias);
            });
        });

        MenuItem groupItem = new MenuItem("Move to Group");
        groupItem.setOnAction(e -> {
            TextInputDialog dialog = new TextInputDialog(friend.getGroupName() != null ? friend.getGroupName() : "");
            dialog.setTitle("Move to Group");
            dialog.setHeaderText("Enter group name for " + friend.getDisplayName());
            dialog.setContentText("Group:");
            dialog.showAndWait().ifPresent(group -> {
                // Same rule as the nickname: blank clears the group with null, and Cancel changes
                // nothing.
                friendsService.moveToGroup(friend.getFriendId(), group.isBlank() ? null : group);
            });
        });

        MenuItem removeItem = new MenuItem("Remove Friend");
        removeItem.setStyle("-fx-text-fill: #e74c3c;");
        removeItem.setOnAction(e -> {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Remove " + friend.getDisplayName() + " from your friends list?", ButtonType.YES, ButtonType.NO);
            confirm.showAndWait().ifPresent(btn -> {
                // Only YES removes the friend; NO or closing the dialog leaves the list as it is.
                if (btn == ButtonType.YES) friendsService.removeFriend(friend.getFriendId());
            });
        });

        MenuItem blockItem = new MenuItem("Block User");
        blockItem.setStyle("-fx-text-fill: #e74c3c;");
        // Unlike removal, blocking runs at once with no confirmation dialog.
        blockItem.setOnAction(e -> friendsService.blockUser(friend.getFriendId()));

        // These are appended after the items above, so the destructive actions come last.
        menu.getItems().addAll(
            new SeparatorMenuItem(),
            aliasItem, groupItem,
            new SeparatorMenuItem(),
            removeItem, blockItem
        );

        return menu;
    }

    private VBox createChatArea() {
        VBox container = new VBox();
        container.setPrefHeight(250);
        container.setMinHeight(100);

        chatTabs = new TabPane();
        // Every chat tab can be closed, which fires the tab's onClosed handler and frees its
        // openChats entry.
        chatTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
        chatTabs.setStyle("-fx-background-color: #0f1923;");
        VBox.setVgrow(chatTabs, Priority.ALWAYS);

        container.getChildren().add(chatTabs);
        return container;
    }

    public void openChat(FriendEntry friend) {
        // Check if tab already exists
        Tab existingTab = openChats.get(friend.getFriendId());
        // An existing tab is only selected, so repeated Send Message clicks never make duplicate
        // tabs.
        if (existingTab != null) {
            chatTabs.getSelectionModel().select(existingTab);
            return;
        }

        VBox chatBox = new VBox(5);
        chatBox.setPadding(new Insets(5));

        TextArea chatArea = new TextArea();
        chatArea.setEditable(false);
        chatArea.setWrapText(true);
        chatArea.setStyle("-fx-control-inner-background: #1e2d3d; -fx-text-fill: #ecf0f1; -fx-font-size: 11px;");
        VBox.setVgrow(chatArea, Priority.ALWAYS);

        HBox inputRow = new HBox(5);
        TextField input = new TextField();
        input.setPromptText("Message " + friend.getDisplayName() + "...");
        input.setStyle("-fx-background-color: #1e2d3d; -fx-text-fill: #ecf0f1; -fx-prompt-text-fill: #95a5a6;");
        HBox.setHgrow(input, Priority.ALWAYS);

        input.setOnAction(e -> {
            // Input is trimmed, so whitespace-only text is never sent. The "Me:" line is added
            // locally right after the send call.
            String text = input.getText().trim();
            if (!text.isEmpty()) {
                friendsService.sendMessage(friend.getFriendId(), text);
                String time = LocalTime.now().format(TIME_FMT);
                chatArea.appendText("[" + time + "] Me: " + text + "\n");
                input.clear();
            }
        });

        // Typing indicator
        input.textProperty().addListener((obs, old, val) -> {
            // Fires on every change that leaves text, including each keystroke. The clear() after
            // sending sets the text to "", which sends no indicator.
            if (val != null && !val.isEmpty()) {
                friendsService.sendTypingIndicator(friend.getFriendId());
            }
        });

        inputRow.getChildren().add(input);
        chatBox.getChildren().addAll(chatArea, inputRow);

        Tab tab = new Tab(friend.getDisplayName(), chatBox);
        // onMessageReceived reads this map to find the TextArea. Map.of throws on null values, so
        // the friend id must be non-null here.
        tab.setUserData(Map.of("friendId", friend.getFriendId(), "chatArea", chatArea));
        // Keeps openChats in step with the visible tabs, so the next openChat or incoming message
        // builds a fresh tab.
        tab.setOnClosed(e -> openChats.remove(friend.getFriendId()));

        // The tab is stored before it is shown, so onMessageReceived can look it up straight after
        // openChat returns.
        openChats.put(friend.getFriendId(), tab);
        chatTabs.getTabs().add(tab);
        chatTabs.getSelectionModel().select(tab);
    }

    private void onMessageReceived(PrivateMessage msg) {
        // Find or create chat tab
        FriendEntry friend = friendsService.getFriend(msg.getFromUserId());
        // For a sender not in the friends list, the raw username from the message is shown.
        String displayName = friend != null ? friend.getDisplayName() : msg.getFromUsername();

        Tab tab = openChats.get(msg.getFromUserId());
        // A tab is opened automatically only for known friends. A message from a non-friend with
        // no open tab is not shown anywhere.
        if (tab == null && friend != null) {
            openChat(friend);
            // openChat returns nothing, so the new tab is read back from the map.
            tab = openChats.get(msg.getFromUserId());
        }

        if (tab != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) tab.getUserData();
            TextArea chatArea = (TextArea) data.get("chatArea");
            String time = LocalTime.now().format(TIME_FMT);
            // An offline message reads like "[14:05] [offline] Ann: hi".
            String prefix = msg.isOffline() ? "[offline] " : "";
            chatArea.appendText("[" + time + "] " + prefix + displayName + ": " + msg.getContent() + "\n");
        }
    }

    private void onFriendEvent(FriendEvent event) {
        // The event's contents are ignored; any friend event just triggers a recount.
        updateOnlineCount();
    }

    private void updateOnlineCount() {
        // Counts the service's full list, not the filtered view, so searching never changes the
        // number.
        long online = friendsService.getFriendsList().stream()
            .filter(FriendEntry::isOnline)
            .count();
        onlineCountLabel.setText(online + " online");
    }

    private void showAddFriendDialog() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add Friend");
        dialog.setHeaderText("Enter the username of the person you want to add");
        dialog.setContentText("Username:");

        dialog.showAndWait().ifPresent(username -> {
            // Blank usernames are ignored, and Cancel gives no value, so no request is sent.
            if (!username.isBlank()) {
                friendsService.sendFriendRequest(username, null);
            }
        });
    }
}
