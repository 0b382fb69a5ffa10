/*
 * Builds a modal options dialog that edits a caller-supplied UserSettings and an AlertSettings
 * loaded on construction. The constructor builds eight tabs, each of which assigns its own control
 * fields, then loadValues copies the current settings into those controls. loadValues must come
 * after every tab is built, because it reads fields from all of them, down to themeCombo in the
 * last tab. The OK and Apply buttons both go through applySettings, which writes every control
 * back into the two settings objects and saves both. The Games tab is separate: its buttons change
 * a GameRegistry at once and redraw the table rows, without waiting for OK or Apply.
 */
package info.galvofen.pgn.client.settings;

import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.launcher.GameDetector;
import info.galvofen.pgn.client.games.launcher.GameInstallation;
import info.galvofen.pgn.client.games.launcher.GameRegistry;
import info.galvofen.pgn.client.network.StunTester;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

/**
 * The dialog's result is the ButtonType that closed it, returned unchanged by the result converter
 * set in the constructor.
 */
public class SettingsDialog extends Dialog<ButtonType> {

    /**
     * Owned by the caller and changed in place: applySettings writes into it and calls save() on
     * it.
     */
    private final UserSettings settings;
    /**
     * Loaded fresh for each dialog. The alert checkboxes take their starting state from this
     * object while the Alerts tab is built, not in loadValues.
     */
    private final AlertSettings alertSettings;
    /**
     * Holds the eight tabs in constructor order. It is also searched by title when the caller asks
     * for a tab to be preselected.
     */
    private final TabPane tabPane;

    // General tab
    private Spinner<Integer> fontSizeSpinner;
    private CheckBox showCustomFontsCheck;
    private CheckBox filterBadLanguageCheck;
    private CheckBox showEmoticonsCheck;
    private CheckBox showTimestampsCheck;
    private Spinner<Integer> scrollBackSpinner;
    private ComboBox<String> fontCombo;
    private ColorPicker fontColorPicker;
    private CheckBox autoStartCheck;
    private ComboBox<String> languageCombo;

    // Lobby tab
    private CheckBox showEnterExitLobbyCheck;
    private CheckBox showEnterExitRoomCheck;
    private CheckBox groupModeratorsCheck;
    private CheckBox groupTeamCheck;
    private CheckBox groupIgnoredCheck;
    private CheckBox groupStreamersCheck;
    private CheckBox autoReconnectCheck;
    private CheckBox sameRoomSettingsCheck;
    private CheckBox enableTauntsCheck;

    private ComboBox<String> chatFilterCombo;

    // Ignore list
    private ListView<String> ignoreListView;

    // Theme
    private ComboBox<String> themeCombo;

    // Messenger tab
    private CheckBox showOfflineCheck;
    private CheckBox autoAwayCheck;
    private Spinner<Integer> autoAwaySpinner;
    private ComboBox<String> inGameStatusCombo;
    private CheckBox alwaysOnTopCheck;
    private CheckBox startMinimizedCheck;
    private CheckBox minimizeToTrayCheck;
    private CheckBox messengerReconnectCheck;
    private CheckBox messengerCustomFontsCheck;
    private CheckBox messengerTimestampsCheck;

    /**
     * Maps each event name to its three checkboxes in the order sound, popup, flash. applySettings
     * reads indexes 0, 1 and 2 in that order into an AlertConfig. The LinkedHashMap keeps the
     * grid's row order, and a repeated name would replace the earlier entry.
     */
    private final Map<String, CheckBox[]> eventAlertChecks = new LinkedHashMap<>();
    /**
     * Same layout as eventAlertChecks, keyed by status name, with checkboxes in the order sound,
     * popup, flash.
     */
    private final Map<String, CheckBox[]> statusAlertChecks = new LinkedHashMap<>();

    // NAT Traversal tab fields
    private Spinner<Integer> natPortSpinner;
    private CheckBox overrideProxyCheck;
    private TextField proxyIpField;
    private TextField proxyPortField;
    private CheckBox forceProxyCheck;

    /**
     * Opens the dialog with the tab pane's default selection.
     */
    public SettingsDialog(Window owner, UserSettings settings) {
        this(owner, settings, null);
    }

    /**
     * selectTabByText is compared exactly with each tab title, so TAB_GAMES selects the Games tab.
     * A null value, or a title that matches no tab, leaves the default selection in place.
     */
    public SettingsDialog(Window owner, UserSettings settings, String selectTabByText) {
        this.settings = settings;
        // Loaded here because createAlertsTab, called a few steps later, reads from alertSettings
        // while building its checkboxes.
        this.alertSettings = AlertSettings.load();

        initOwner(owner);
        setTitle("Options");
        setResizable(true);

        // Buttons: OK, Apply, Cancel
        getDialogPane().getButtonTypes().addAll(
            new ButtonType("OK", ButtonBar.ButtonData.OK_DONE),
            new ButtonType("Apply", ButtonBar.ButtonData.APPLY),
            ButtonType.CANCEL);

        tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setPrefSize(620, 480);

        // This order sets only the tab order on screen. Every create method must run before
        // loadValues, because loadValues dereferences the control fields these methods assign.
        tabPane.getTabs().addAll(
            createGeneralTab(),
            createMessengerTab(),
            createLobbyTab(),
            createGamesTab(),
            createAlertsTab(),
            createIgnoreListTab(),
            createNatTab(),
            createThemeTab()
        );

        tabPane.setStyle("-fx-background-color: #1a2332;");
        getDialogPane().setContent(tabPane);
        getDialogPane().setStyle("-fx-background-color: #1a2332;");

        // Load current values
        loadValues();

        // Apply button handler
        Node applyButton = getDialogPane().lookupButton(getDialogPane().getButtonTypes().get(1));
        // Index 1 is the Apply type, the second one added above. Consuming the ACTION event stops
        // the dialog's own button handling from closing the window, so Apply saves and keeps the
        // dialog open.
        applyButton.addEventFilter(ActionEvent.ACTION, e -> {
            e.consume();
            applySettings();
        });

        // Runs when the dialog closes through a button. Only OK_DONE writes the settings. Cancel
        // writes nothing, but whatever an earlier Apply saved stays saved.
        setResultConverter(btn -> {
            if (btn.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                applySettings();
            }
            return btn;
        });

        // Select tab by text if specified
        if (selectTabByText != null) {
            // Stops at the first tab whose title matches.
            for (Tab t : tabPane.getTabs()) {
                if (selectTabByText.equals(t.getText())) {
                    tabPane.getSelectionModel().select(t);
                    break;
                }
            }
        }
    }

    // ==================== General Tab ====================

    private Tab createGeneralTab() {
        // Builds the General tab and assigns its view, font, sign-in and language controls, all
        // stacked in a VBox wrapped in a width-fitting ScrollPane.
        Tab tab = new Tab("General");
        VBox content = new VBox(12);
        content.setPadding(new Insets(15));

        // View Options
        content.getChildren().add(createSectionLabel("View Options"));

        // Allows 8 to 24. The starting value of 12 is replaced by loadValues, and the integer
        // value factory clamps a stored size outside that range to the nearest bound.
        fontSizeSpinner = new Spinner<>(8, 24, 12);
        fontSizeSpinner.setPrefWidth(80);
        content.getChildren().add(createFieldRow("Font Size:", fontSizeSpinner));

        showCustomFontsCheck = new CheckBox("Show customized fonts");
        filterBadLanguageCheck = new CheckBox("Filter bad language");
        showEmoticonsCheck = new CheckBox("Show emoticons");
        showTimestampsCheck = new CheckBox("Show timestamps on messages");
        content.getChildren().addAll(showCustomFontsCheck, filterBadLanguageCheck, showEmoticonsCheck, showTimestampsCheck);

        // Allows 1000 to 100000 in steps of 1000. The starting value 35840 is only a placeholder
        // until loadValues sets the stored value.
        scrollBackSpinner = new Spinner<>(1000, 100000, 35840, 1000);
        scrollBackSpinner.setPrefWidth(100);
        content.getChildren().add(createFieldRow("Scroll back (characters):", scrollBackSpinner));

        content.getChildren().add(new Separator());

        // Personalize Font
        content.getChildren().add(createSectionLabel("Personalize Your Message Font"));

        fontCombo = new ComboBox<>();
        fontCombo.getItems().addAll("Segoe UI", "Consolas", "Arial", "Verdana", "Tahoma", "Courier New", "Times New Roman");
        fontCombo.setPrefWidth(200);
        content.getChildren().add(createFieldRow("Font:", fontCombo));

        // Uses the same colour that loadValues falls back to when the stored colour string cannot
        // be parsed.
        fontColorPicker = new ColorPicker(Color.web("#ecf0f1"));
        content.getChildren().add(createFieldRow("Font Color:", fontColorPicker));

        content.getChildren().add(new Separator());

        // Sign In
        content.getChildren().add(createSectionLabel("Sign In"));
        autoStartCheck = new CheckBox("Automatically run PGN when I log on to Windows");
        content.getChildren().add(autoStartCheck);

        content.getChildren().add(new Separator());

        // Internationalization
        content.getChildren().add(createSectionLabel("Internationalization"));
        // These three display names must match the keys used by the language maps in loadValues
        // and applySettings. Settings store a short code, not the display name.
        languageCombo = new ComboBox<>();
        languageCombo.getItems().addAll("English", "Español", "Português");
        languageCombo.setPrefWidth(200);
        content.getChildren().add(createFieldRow("Language:", languageCombo));

        // fitToWidth makes the content follow the tab's width, so only vertical scrolling appears
        // when the rows overflow.
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent;");
        tab.setContent(scrollPane);
        return tab;
    }

    // ==================== Messenger Tab ====================

    private Tab createMessengerTab() {
        // Builds the Messenger tab. The only interaction between controls is the auto-away
        // checkbox enabling its minutes spinner.
        Tab tab = new Tab("Messenger");
        VBox content = new VBox(12);
        content.setPadding(new Insets(15));

        content.getChildren().add(createSectionLabel("Communicator Options"));

        showOfflineCheck = new CheckBox("Show offline users");
        content.getChildren().add(showOfflineCheck);

        autoAwayCheck = new CheckBox("Show me as \"Away\" when I'm inactive for");
        // Accepts 1 to 60 minutes with a default of 5. The spinner starts disabled to match an
        // unchecked box.
        autoAwaySpinner = new Spinner<>(1, 60, 5);
        autoAwaySpinner.setPrefWidth(70);
        autoAwaySpinner.setDisable(true);
        // The listener runs only when the selection actually changes. That is why loadValues also
        // sets the spinner's disabled state directly.
        autoAwayCheck.selectedProperty().addListener((obs, was, isNow) -> autoAwaySpinner.setDisable(!isNow));
        HBox autoAwayRow = new HBox(8);
        autoAwayRow.setAlignment(Pos.CENTER_LEFT);
        Label minutesLabel = new Label("minutes");
        minutesLabel.setStyle("-fx-text-fill: #ecf0f1;");
        autoAwayRow.getChildren().addAll(autoAwayCheck, autoAwaySpinner, minutesLabel);
        content.getChildren().add(autoAwayRow);

        inGameStatusCombo = new ComboBox<>();
        // applySettings stores the chosen label string itself as the in-game status, with no
        // mapping to a code.
        inGameStatusCombo.getItems().addAll("Do Not Disturb", "Away", "Busy", "Online");
        inGameStatusCombo.setPrefWidth(160);
        HBox inGameRow = new HBox(8);
        inGameRow.setAlignment(Pos.CENTER_LEFT);
        Label inGameLabel = new Label("When playing a full screen game, show me as:");
        inGameLabel.setStyle("-fx-text-fill: #ecf0f1;");
        inGameRow.getChildren().addAll(inGameLabel, inGameStatusCombo);
        content.getChildren().add(inGameRow);

        alwaysOnTopCheck = new CheckBox("Show the messenger always on top");
        startMinimizedCheck = new CheckBox("Start messenger minimized in tray");
        minimizeToTrayCheck = new CheckBox("Minimize messenger to tray when closed");
        messengerReconnectCheck = new CheckBox("Automatically reconnect when connection drops");
        content.getChildren().addAll(alwaysOnTopCheck, startMinimizedCheck, minimizeToTrayCheck, messengerReconnectCheck);

        content.getChildren().add(new Separator());
        content.getChildren().add(createSectionLabel("Conversation Options"));
        messengerCustomFontsCheck = new CheckBox("Show customized fonts");
        messengerTimestampsCheck = new CheckBox("Show timestamps on messages");
        content.getChildren().addAll(messengerCustomFontsCheck, messengerTimestampsCheck);

        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent;");
        tab.setContent(scrollPane);
        return tab;
    }

    // ==================== Lobby Tab ====================

    private Tab createLobbyTab() {
        // Builds the Lobby tab: system-message, user-list grouping, game-room and chat options,
        // all written back one-to-one by applySettings.
        Tab tab = new Tab("Lobby");
        VBox content = new VBox(12);
        content.setPadding(new Insets(15));

        // System Messages
        content.getChildren().add(createSectionLabel("System Message Options"));
        showEnterExitLobbyCheck = new CheckBox("Show enter and exit messages in lobby");
        showEnterExitRoomCheck = new CheckBox("Show enter and exit messages in game room");
        content.getChildren().addAll(showEnterExitLobbyCheck, showEnterExitRoomCheck);

        content.getChildren().add(new Separator());

        // Lobby Settings
        content.getChildren().add(createSectionLabel("Lobby Settings"));
        groupModeratorsCheck = new CheckBox("Group moderators in user list");
        groupTeamCheck = new CheckBox("Group team members in user list");
        groupIgnoredCheck = new CheckBox("Group ignored players in user list");
        groupStreamersCheck = new CheckBox("Group streamers in user list");
        autoReconnectCheck = new CheckBox("Automatically reconnect when connection drops");
        content.getChildren().addAll(groupModeratorsCheck, groupTeamCheck, groupIgnoredCheck, groupStreamersCheck, autoReconnectCheck);

        content.getChildren().add(new Separator());

        // Game Room
        content.getChildren().add(createSectionLabel("Game Room Settings"));
        sameRoomSettingsCheck = new CheckBox("Use same game room settings for every lobby");
        enableTauntsCheck = new CheckBox("Enable taunts (for games that have them)");
        content.getChildren().addAll(sameRoomSettingsCheck, enableTauntsCheck);

        content.getChildren().add(new Separator());

        // Chat
        content.getChildren().add(createSectionLabel("Chat Options"));
        chatFilterCombo = new ComboBox<>();
        // The selected display string is saved as is through setChatFilterTabs, so these labels
        // are the values kept in settings.
        chatFilterCombo.getItems().addAll("Show always", "Show when on Team", "Hide");
        chatFilterCombo.setPrefWidth(200);
        content.getChildren().add(createFieldRow("Chat filter tabs (All, Chat, Team, System):", chatFilterCombo));

        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent;");
        tab.setContent(scrollPane);
        return tab;
    }

    // ==================== Alerts Tab ====================

    private Tab createAlertsTab() {
        // Builds the Alerts tab as two grids, one for events and one for statuses, with sound,
        // popup and flash columns. It records each row's checkboxes in eventAlertChecks or
        // statusAlertChecks so that applySettings can read them back.
        Tab tab = new Tab("Alerts and Sounds");
        VBox content = new VBox(12);
        content.setPadding(new Insets(15));

        content.getChildren().add(createSectionLabel("Choose which alerts to enable"));

        // Events grid
        GridPane eventGrid = new GridPane();
        eventGrid.setHgap(15);
        eventGrid.setVgap(5);
        eventGrid.setPadding(new Insets(5));

        // Headers
        Label soundHeader = new Label("Sound");
        soundHeader.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px;");
        Label popupHeader = new Label("Popup");
        popupHeader.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px;");
        Label flashHeader = new Label("Flash");
        flashHeader.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px;");

        // The double-brace anonymous Label subclass only applies the style inline before the label
        // is added at cell (0,0).
        eventGrid.add(new Label("Event") {{ setStyle("-fx-text-fill: #95a5a6; -fx-font-weight: bold;"); }}, 0, 0);
        eventGrid.add(soundHeader, 1, 0);
        eventGrid.add(popupHeader, 2, 0);
        eventGrid.add(flashHeader, 3, 0);

        // Map.of has no fixed iteration order, so this map is used only for lookup. The loop below
        // walks a fixed list of category names instead, and each name in that list must be a key
        // here, or the inner loop gets null.
        Map<String, List<String>> categories = Map.of(
            "Messenger", List.of("Friend Online", "Instant Message", "Nudge", "Minimize-to-tray"),
            "Lobby", List.of("Chat Message", "Tech Notice"),
            "Game Room", List.of("Full Game", "Player Enters", "Game Starting", "Room Chat Message", "Now Host of Room")
        );

        // Row 0 holds the headers. Each category uses one row for its label and then one row per
        // event: Messenger's label is on row 1 with events on rows 2–5, Lobby's label on 6 with
        // events on 7–8, and Game Room's label on 9 with events on 10–14.
        int row = 1;
        for (String category : List.of("Messenger", "Lobby", "Game Room")) {
            Label catLabel = new Label(category);
            catLabel.setStyle("-fx-text-fill: #f39c12; -fx-font-weight: bold;");
            eventGrid.add(catLabel, 0, row++);

            for (String event : categories.get(category)) {
                Label lbl = new Label("  " + event);
                lbl.setStyle("-fx-text-fill: #ecf0f1;");
                // The returned config is used without a null check, so AlertSettings must supply a
                // config for every event name listed here.
                AlertSettings.AlertConfig alert = alertSettings.getEventAlert(event);

                // These checkboxes are set from alertSettings here rather than in loadValues, so
                // they show the alert settings as loaded when the dialog was constructed.
                CheckBox soundCb = new CheckBox();
                soundCb.setSelected(alert.isSound());
                CheckBox popupCb = new CheckBox();
                popupCb.setSelected(alert.isPopup());
                CheckBox flashCb = new CheckBox();
                flashCb.setSelected(alert.isFlash());

                eventGrid.add(lbl, 0, row);
                eventGrid.add(soundCb, 1, row);
                eventGrid.add(popupCb, 2, row);
                eventGrid.add(flashCb, 3, row);

                // The array order sound, popup, flash matches the column headers and the argument
                // order that applySettings passes to AlertConfig.
                eventAlertChecks.put(event, new CheckBox[]{soundCb, popupCb, flashCb});
                row++;
            }
        }

        content.getChildren().add(eventGrid);

        content.getChildren().add(new Separator());
        content.getChildren().add(createSectionLabel("Choose which status modes have alerts enabled"));

        // Status grid
        GridPane statusGrid = new GridPane();
        statusGrid.setHgap(15);
        statusGrid.setVgap(5);
        statusGrid.setPadding(new Insets(5));

        statusGrid.add(new Label("Status") {{ setStyle("-fx-text-fill: #95a5a6; -fx-font-weight: bold;"); }}, 0, 0);
        statusGrid.add(new Label("Sound") {{ setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px;"); }}, 1, 0);
        statusGrid.add(new Label("Popup") {{ setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px;"); }}, 2, 0);
        statusGrid.add(new Label("Flash") {{ setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px;"); }}, 3, 0);

        int sRow = 1;
        // Seven statuses fill rows 1 to 7 under the header row, in this list's order.
        for (String status : List.of("Online", "Busy", "Playing Game", "Do Not Disturb", "Be Right Back", "Away", "Offline")) {
            Label lbl = new Label(status);
            lbl.setStyle("-fx-text-fill: #ecf0f1;");
            AlertSettings.AlertConfig alert = alertSettings.getStatusAlert(status);

            CheckBox soundCb = new CheckBox();
            soundCb.setSelected(alert.isSound());
            CheckBox popupCb = new CheckBox();
            popupCb.setSelected(alert.isPopup());
            CheckBox flashCb = new CheckBox();
            flashCb.setSelected(alert.isFlash());

            statusGrid.add(lbl, 0, sRow);
            statusGrid.add(soundCb, 1, sRow);
            statusGrid.add(popupCb, 2, sRow);
            statusGrid.add(flashCb, 3, sRow);

            // Stored in the same sound, popup, flash order that applySettings reads by index.
            statusAlertChecks.put(status, new CheckBox[]{soundCb, popupCb, flashCb});
            sRow++;
        }

        content.getChildren().add(statusGrid);

        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent;");
        tab.setContent(scrollPane);
        return tab;
    }

    // ==================== NAT Traversal Tab ====================

    private Tab createNatTab() {
        // Builds the NAT Traversal tab: the UDP port, the proxy override fields, the force-proxy
        // option and a STUN diagnostics button that reports its result on its own label.
        Tab tab = new Tab("NAT Traversal");
        VBox content = new VBox(12);
        content.setPadding(new Insets(15));

        // NAT Traversal section
        content.getChildren().add(createSectionLabel("NAT Traversal"));

        Label natDescription = new Label("When NAT traversal is enabled, all game traffic is sent through a single UDP connection. You are advised to port-forward this port in your router if you experience connection problems.");
        natDescription.setWrapText(true);
        natDescription.setStyle("-fx-text-fill: #95a5a6;");
        content.getChildren().add(natDescription);

        // Editable, so users can type a port. The range is 1024 to 65535, and 27000 is a
        // placeholder until loadValues sets the stored port.
        natPortSpinner = new Spinner<>(1024, 65535, 27000);
        natPortSpinner.setPrefWidth(100);
        natPortSpinner.setEditable(true);
        content.getChildren().add(createFieldRow("Port (UDP):", natPortSpinner));

        content.getChildren().add(new Separator());

        // Proxy Server section
        content.getChildren().add(createSectionLabel("Proxy Server"));

        Label proxyDescription = new Label("PGN routes traffic directly (peer-to-peer) when possible. If a direct connection cannot be established, a relay server will be used.");
        proxyDescription.setWrapText(true);
        proxyDescription.setStyle("-fx-text-fill: #95a5a6;");
        content.getChildren().add(proxyDescription);

        // Controls whether the IP and port fields are editable. applySettings still saves their
        // text either way.
        overrideProxyCheck = new CheckBox("Override default proxy server");
        content.getChildren().add(overrideProxyCheck);

        proxyIpField = new TextField();
        proxyIpField.setPromptText("IP Address");
        proxyIpField.setPrefWidth(150);

        proxyPortField = new TextField();
        proxyPortField.setPromptText("Port");
        proxyPortField.setPrefWidth(80);

        HBox proxyFields = new HBox(10);
        proxyFields.setAlignment(Pos.CENTER_LEFT);
        Label ipLabel = new Label("IP Address:"); ipLabel.setStyle("-fx-text-fill: #ecf0f1;");
        Label portLbl = new Label("Port:"); portLbl.setStyle("-fx-text-fill: #ecf0f1;");
        proxyFields.getChildren().addAll(ipLabel, proxyIpField, portLbl, proxyPortField);
        content.getChildren().add(proxyFields);

        // Disable proxy fields when override is unchecked
        overrideProxyCheck.selectedProperty().addListener((obs, was, isNow) -> {
            // The fields are enabled only while the override is checked. Disabling them keeps
            // their text. Because this listener fires only on a change, loadValues sets the
            // initial disabled state itself.
            proxyIpField.setDisable(!isNow);
            proxyPortField.setDisable(!isNow);
        });

        content.getChildren().add(new Separator());

        // Saved independently of the override checkbox. This dialog places no dependency between
        // the two.
        forceProxyCheck = new CheckBox("Disable direct connections and always use proxy server (not recommended)");
        forceProxyCheck.setStyle("-fx-text-fill: #e74c3c;");
        content.getChildren().add(forceProxyCheck);

        content.getChildren().add(new Separator());

        Button diagButton = new Button("Run Network Diagnostics");
        diagButton.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; -fx-font-weight: bold;");
        // The button is disabled while a test runs so that a second click cannot start another
        // test. The future's callback may run on a non-FX thread, so every UI update is passed to
        // Platform.runLater.
        diagButton.setOnAction(e -> {
            diagButton.setDisable(true);
            diagButton.setText("Testing STUN...");
            new StunTester().test().thenAccept(r -> {
                Platform.runLater(() -> {
                    if (r.success()) {
                        // On success the result is shown on the button itself, for example
                        // "<natType> | Public: <ip>:<port> | RTT: <n>ms", and the button turns
                        // green.
                        diagButton.setText(r.natType() + " | Public: " + r.publicIp() + ":" + r.publicPort() + " | RTT: " + r.rttMs() + "ms");
                        diagButton.setStyle("-fx-background-color: #27ae60; -fx-text-fill: white; -fx-font-weight: bold;");
                    } else {
                        // On failure only the natType string is shown, on a red background.
                        diagButton.setText(r.natType());
                        diagButton.setStyle("-fx-background-color: #e74c3c; -fx-text-fill: white; -fx-font-weight: bold;");
                    }
                    diagButton.setDisable(false);
                });
            });
        });
        content.getChildren().add(diagButton);

        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent;");
        tab.setContent(scrollPane);
        return tab;
    }

    // ==================== Ignore List Tab ====================

    private Tab createIgnoreListTab() {
        // Builds the Ignore List tab. Removing a name changes only the ListView's items; settings
        // see the change only when applySettings copies those items back.
        Tab tab = new Tab("Ignore List");
        VBox content = new VBox(12);
        content.setPadding(new Insets(15));

        content.getChildren().add(createSectionLabel("Ignore List"));

        Label desc = new Label("To remove a user from your ignore list, select the player name below and click Remove.");
        desc.setWrapText(true);
        desc.setStyle("-fx-text-fill: #95a5a6;");
        content.getChildren().add(desc);

        ignoreListView = new ListView<>();
        ignoreListView.setPrefHeight(300);
        ignoreListView.setStyle("-fx-background-color: #1e2d3d; -fx-border-color: #34495e;");

        Button removeBtn = new Button("Remove");
        removeBtn.setStyle("-fx-background-color: #e74c3c; -fx-text-fill: white;");
        // With nothing selected, getSelectedItem returns null and the click does nothing.
        // Otherwise the first item equal to the selection is removed.
        removeBtn.setOnAction(e -> {
            String selected = ignoreListView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                ignoreListView.getItems().remove(selected);
            }
        });

        HBox listRow = new HBox(10);
        listRow.getChildren().addAll(ignoreListView, removeBtn);
        // Lets the list take all the horizontal space left beside the Remove button.
        HBox.setHgrow(ignoreListView, Priority.ALWAYS);
        listRow.setAlignment(Pos.TOP_LEFT);

        content.getChildren().add(listRow);
        VBox.setVgrow(listRow, Priority.ALWAYS);

        // No ScrollPane is used here; the ListView scrolls its own items and grows vertically with
        // the tab.
        tab.setContent(content);
        return tab;
    }

    // ==================== Load/Apply ====================

    private void loadValues() {
        // Copies every stored value into the controls. It depends on all tabs having been built,
        // and it is called once, from the constructor.
        fontSizeSpinner.getValueFactory().setValue(settings.getFontSize());
        showCustomFontsCheck.setSelected(settings.isShowCustomFonts());
        filterBadLanguageCheck.setSelected(settings.isFilterBadLanguage());
        showEmoticonsCheck.setSelected(settings.isShowEmoticons());
        showTimestampsCheck.setSelected(settings.isShowTimestamps());
        scrollBackSpinner.getValueFactory().setValue(settings.getScrollBackChars());
        fontCombo.setValue(settings.getChatFont());
        // Color.web throws on a null or unparseable string, and any exception falls back to the
        // same colour the picker started with.
        try { fontColorPicker.setValue(Color.web(settings.getChatFontColor())); } catch (Exception e) { fontColorPicker.setValue(Color.web("#ecf0f1")); }
        autoStartCheck.setSelected(settings.isAutoStartWithWindows());
        // Maps stored codes to display names. A code outside these three selects English.
        Map<String, String> langMap = Map.of("en", "English", "es", "Español", "pt", "Português");
        languageCombo.setValue(langMap.getOrDefault(settings.getLanguage(), "English"));

        // Messenger
        showOfflineCheck.setSelected(settings.isShowOfflineUsers());
        autoAwayCheck.setSelected(settings.isAutoAwayEnabled());
        autoAwaySpinner.getValueFactory().setValue(settings.getAutoAwayMinutes());
        // Set directly because the checkbox listener does not fire when the selection is left
        // unchanged.
        autoAwaySpinner.setDisable(!settings.isAutoAwayEnabled());
        inGameStatusCombo.setValue(settings.getInGameStatus());
        alwaysOnTopCheck.setSelected(settings.isMessengerAlwaysOnTop());
        startMinimizedCheck.setSelected(settings.isStartMinimizedInTray());
        minimizeToTrayCheck.setSelected(settings.isMinimizeToTrayOnClose());
        messengerReconnectCheck.setSelected(settings.isMessengerAutoReconnect());
        messengerCustomFontsCheck.setSelected(settings.isMessengerShowCustomFonts());
        messengerTimestampsCheck.setSelected(settings.isMessengerShowTimestamps());

        showEnterExitLobbyCheck.setSelected(settings.isShowEnterExitInLobby());
        showEnterExitRoomCheck.setSelected(settings.isShowEnterExitInRoom());
        groupModeratorsCheck.setSelected(settings.isGroupModerators());
        groupTeamCheck.setSelected(settings.isGroupTeamMembers());
        groupIgnoredCheck.setSelected(settings.isGroupIgnoredPlayers());
        groupStreamersCheck.setSelected(settings.isGroupStreamers());
        autoReconnectCheck.setSelected(settings.isAutoReconnect());
        sameRoomSettingsCheck.setSelected(settings.isUseSameRoomSettings());
        enableTauntsCheck.setSelected(settings.isEnableTaunts());
        chatFilterCombo.setValue(settings.getChatFilterTabs());
        // setAll copies the stored names into the list's own items, so removals in the tab do not
        // touch settings until applySettings.
        ignoreListView.getItems().setAll(settings.getIgnoredUsers());
        // Firing ACTION afterwards runs the preview handler on the loaded value, so the
        // description matches even when setting the value caused no change event.
        themeCombo.setValue(settings.getTheme());
        // Refresh the theme preview
        themeCombo.fireEvent(new ActionEvent());

        // NAT Traversal
        natPortSpinner.getValueFactory().setValue(settings.getNatPort());
        overrideProxyCheck.setSelected(settings.isOverrideProxyServer());
        proxyIpField.setText(settings.getProxyIp());
        // The port is shown as text because the proxy port field is a plain TextField;
        // applySettings parses it back.
        proxyPortField.setText(String.valueOf(settings.getProxyPort()));
        // Matches the override checkbox by hand, since setSelected on an unchanged value does not
        // fire the listener that toggles these fields.
        proxyIpField.setDisable(!settings.isOverrideProxyServer());
        proxyPortField.setDisable(!settings.isOverrideProxyServer());
        forceProxyCheck.setSelected(settings.isForceProxy());
    }

    /**
     * Reads every control back into settings and alertSettings, then saves both. It runs on every
     * Apply click and on OK, so it must be safe to repeat.
     */
    private void applySettings() {
        settings.setFontSize(fontSizeSpinner.getValue());
        settings.setShowCustomFonts(showCustomFontsCheck.isSelected());
        settings.setFilterBadLanguage(filterBadLanguageCheck.isSelected());
        settings.setShowEmoticons(showEmoticonsCheck.isSelected());
        settings.setShowTimestamps(showTimestampsCheck.isSelected());
        settings.setScrollBackChars(scrollBackSpinner.getValue());
        settings.setChatFont(fontCombo.getValue());
        // The colour is stored as a six-digit lowercase hex string built by toHex, and loadValues
        // parses it back with Color.web.
        settings.setChatFontColor(toHex(fontColorPicker.getValue()));
        settings.setAutoStartWithWindows(autoStartCheck.isSelected());
        // Reverse of the loadValues map. A display name outside these three is stored as "en".
        Map<String, String> langMap = Map.of("English", "en", "Español", "es", "Português", "pt");
        settings.setLanguage(langMap.getOrDefault(languageCombo.getValue(), "en"));

        // Messenger
        settings.setShowOfflineUsers(showOfflineCheck.isSelected());
        settings.setAutoAwayEnabled(autoAwayCheck.isSelected());
        // The minutes value is saved even when auto-away is off, so it is kept for the next time
        // the box is checked.
        settings.setAutoAwayMinutes(autoAwaySpinner.getValue());
        settings.setInGameStatus(inGameStatusCombo.getValue());
        settings.setMessengerAlwaysOnTop(alwaysOnTopCheck.isSelected());
        settings.setStartMinimizedInTray(startMinimizedCheck.isSelected());
        settings.setMinimizeToTrayOnClose(minimizeToTrayCheck.isSelected());
        settings.setMessengerAutoReconnect(messengerReconnectCheck.isSelected());
        settings.setMessengerShowCustomFonts(messengerCustomFontsCheck.isSelected());
        settings.setMessengerShowTimestamps(messengerTimestampsCheck.isSelected());

        settings.setShowEnterExitInLobby(showEnterExitLobbyCheck.isSelected());
        settings.setShowEnterExitInRoom(showEnterExitRoomCheck.isSelected());
        settings.setGroupModerators(groupModeratorsCheck.isSelected());
        settings.setGroupTeamMembers(groupTeamCheck.isSelected());
        settings.setGroupIgnoredPlayers(groupIgnoredCheck.isSelected());
        settings.setGroupStreamers(groupStreamersCheck.isSelected());
        settings.setAutoReconnect(autoReconnectCheck.isSelected());
        settings.setUseSameRoomSettings(sameRoomSettingsCheck.isSelected());
        settings.setEnableTaunts(enableTauntsCheck.isSelected());
        settings.setChatFilterTabs(chatFilterCombo.getValue());
        // The stored list is emptied first and then refilled from the ListView, so repeated Apply
        // clicks replace the names instead of appending duplicates.
        settings.getIgnoredUsers().clear();
        settings.getIgnoredUsers().addAll(ignoreListView.getItems());
        settings.setTheme(themeCombo.getValue());

        // NAT Traversal
        settings.setNatPort(natPortSpinner.getValue());
        settings.setOverrideProxyServer(overrideProxyCheck.isSelected());
        // Saved whatever the override state, so a disabled field's text is still written.
        settings.setProxyIp(proxyIpField.getText());
        // Text that does not parse as an int leaves the stored proxy port as it was. For example,
        // "80a" or an empty field is ignored, while "8080" is stored as 8080.
        try { settings.setProxyPort(Integer.parseInt(proxyPortField.getText())); } catch (NumberFormatException ignored) {}
        settings.setForceProxy(forceProxyCheck.isSelected());

        // Save alert settings
        for (var entry : eventAlertChecks.entrySet()) {
            // Each row becomes a new AlertConfig built from indexes 0, 1 and 2 (sound, popup,
            // flash). put replaces any earlier config for that event name.
            CheckBox[] cbs = entry.getValue();
            alertSettings.getEventAlerts().put(entry.getKey(),
                new AlertSettings.AlertConfig(cbs[0].isSelected(), cbs[1].isSelected(), cbs[2].isSelected()));
        }
        // Same rebuild for status rows, using the same index order.
        for (var entry : statusAlertChecks.entrySet()) {
            CheckBox[] cbs = entry.getValue();
            alertSettings.getStatusAlerts().put(entry.getKey(),
                new AlertSettings.AlertConfig(cbs[0].isSelected(), cbs[1].isSelected(), cbs[2].isSelected()));
        }

        // Persist settings
        settings.save();
        // Both settings objects are written on every apply, and settings is saved before
        // alertSettings.
        alertSettings.save();
    }

    // ==================== Theme Tab ====================

    private Tab createThemeTab() {
        // Builds the Theme tab: a combo of three names and a preview box whose description the
        // combo's action handler rewrites.
        Tab tab = new Tab("Theme");
        VBox content = new VBox(15);
        content.setPadding(new Insets(15));

        content.getChildren().add(createSectionLabel("Theme"));

        // Assigned here, in the last tab built, which is why loadValues cannot run before this
        // method.
        themeCombo = new ComboBox<>();
        themeCombo.getItems().addAll("PGN Dark", "PGN Midnight", "PGN Ocean");
        themeCombo.setPrefWidth(250);
        content.getChildren().add(createFieldRow("Current Theme:", themeCombo));

        // Preview
        VBox previewBox = new VBox(8);
        previewBox.setPadding(new Insets(15));
        previewBox.setStyle("-fx-background-color: #0f1923; -fx-border-color: #34495e; -fx-border-radius: 6; -fx-background-radius: 6;");
        previewBox.setPrefHeight(200);

        Label previewTitle = new Label("Preview");
        previewTitle.setStyle("-fx-text-fill: #3498db; -fx-font-weight: bold;");
        Label previewDesc = new Label();
        previewDesc.setStyle("-fx-text-fill: #95a5a6;");
        previewBox.getChildren().addAll(previewTitle, previewDesc);

        // Each case sets a fixed description. A value matching none of the three cases leaves the
        // previous text unchanged.
        themeCombo.setOnAction(e -> {
            String selected = themeCombo.getValue();
            switch (selected) {
                case "PGN Dark" -> previewDesc.setText("Theme: \"PGN Dark\" — Default\nPrimary: #1a2332, Accent: #3498db\nThe classic PGN experience.");
                case "PGN Midnight" -> previewDesc.setText("Theme: \"PGN Midnight\" — Deep Black\nPrimary: #0a0e14, Accent: #8b5cf6\nFor late night gaming sessions.");
                case "PGN Ocean" -> previewDesc.setText("Theme: \"PGN Ocean\" — Blue Tones\nPrimary: #0d253f, Accent: #00b4d8\nInspired by the deep sea.");
            }
        });

        // The preview box has a fixed preferred height of 200, and only its description label's
        // text changes.
        content.getChildren().addAll(previewBox);

        Label note = new Label("Custom themes coming soon. Themes are CSS files in resources/css/themes/.");
        note.setWrapText(true);
        note.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px;");
        content.getChildren().add(note);

        tab.setContent(content);
        return tab;
    }

    // ==================== Helpers ====================

    private Label createSectionLabel(String text) {
        // Gives section headings a shared blue, bold, 14px style.
        Label label = new Label(text);
        label.setStyle("-fx-text-fill: #3498db; -fx-font-size: 14px; -fx-font-weight: bold;");
        return label;
    }

    /**
     * The label's minimum width of 180 lines controls up in one column across rows built by this
     * helper, as long as no label text is wider.
     */
    private HBox createFieldRow(String labelText, Node control) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        Label label = new Label(labelText);
        label.setStyle("-fx-text-fill: #ecf0f1;");
        label.setMinWidth(180);
        row.getChildren().addAll(label, control);
        return row;
    }

    /**
     * Each channel from 0.0 to 1.0 is multiplied by 255 and truncated, and opacity is dropped. For
     * example, red 1.0, green 0.5 and blue 0.0 give 255, 127 and 0, which becomes "#ff7f00".
     */
    private String toHex(Color color) {
        return String.format("#%02x%02x%02x",
            (int)(color.getRed() * 255),
            (int)(color.getGreen() * 255),
            (int)(color.getBlue() * 255));
    }


    // ==================== Games Tab ====================

    public static final String TAB_GAMES = "Games";

    /**
     * One row per entry of GameDefinition.all(), in that order. The table displays this list
     * directly, so changes to a row's properties show up in the table at once.
     */
    private ObservableList<GameRowModel> gameRows;
    /**
     * A registry created when the Games tab is built. All three action buttons change it directly,
     * outside applySettings.
     */
    private GameRegistry gameRegistry;

    /**
     * Builds the Games table, fills each row's status and path from the registry, and gives each
     * row Browse, Re-detect and Clear buttons.
     */
    private Tab createGamesTab() {
        Tab tab = new Tab(TAB_GAMES);
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        gameRegistry = new GameRegistry();
        gameRows = FXCollections.observableArrayList();
        for (GameDefinition g : GameDefinition.all()) gameRows.add(new GameRowModel(g));
        // Runs before the table exists, so every row has its status and path filled in at first
        // display.
        refreshAllGameRows();

        Label header = new Label("Configure the games PGN can launch. Browse to locate a custom install, " +
            "Re-detect to scan standard paths, Clear to forget.");
        header.setStyle("-fx-text-fill: #a0b0c0; -fx-font-size: 11px;");
        header.setWrapText(true);

        TableView<GameRowModel> table = new TableView<>();
        table.setItems(gameRows);
        table.setPrefHeight(360);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        table.setPlaceholder(new Label("No games in catalog"));
        table.setStyle("-fx-background-color: #0f1a2a; -fx-text-fill: #d0d8e0;");

        TableColumn<GameRowModel, String> colName = new TableColumn<>("Game");
        // Wraps the name in a new property on each call. That is enough because a game's name does
        // not change while the dialog is open.
        colName.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        colName.setPrefWidth(180);

        TableColumn<GameRowModel, String> colStatus = new TableColumn<>("Status");
        // Returns the row's own property, so values set by refreshAllGameRows update the cell.
        colStatus.setCellValueFactory(c -> c.getValue().statusProperty());
        colStatus.setPrefWidth(110);

        TableColumn<GameRowModel, String> colPath = new TableColumn<>("Path");
        colPath.setCellValueFactory(c -> c.getValue().pathProperty());
        colPath.setPrefWidth(320);

        TableColumn<GameRowModel, Void> colActions = new TableColumn<>("Actions");
        colActions.setPrefWidth(260);
        // Each cell owns one set of three buttons. Handlers fetch the row's item when clicked, so
        // a cell reused for another row acts on that row.
        colActions.setCellFactory(col -> new TableCell<>() {
            private final Button browse = new Button("Browse...");
            private final Button detect = new Button("Re-detect");
            private final Button clear = new Button("Clear");
            private final HBox box = new HBox(4, browse, detect, clear);

            {
                browse.setOnAction(e -> onBrowse(getTableRow().getItem()));
                detect.setOnAction(e -> onReDetect(getTableRow().getItem()));
                clear.setOnAction(e -> onClearGame(getTableRow().getItem()));
            }

            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Buttons are shown only for cells backed by a real row item. Empty filler rows
                // show nothing, and the handlers also ignore a null row.
                setGraphic(empty || getTableRow() == null || getTableRow().getItem() == null ? null : box);
            }
        });

        // The column order here is the left-to-right order on screen.
        table.getColumns().addAll(List.of(colName, colStatus, colPath, colActions));

        content.getChildren().addAll(header, table);
        tab.setContent(content);
        return tab;
    }

    /**
     * Recomputes every row, not just the one acted on. No registered installation gives "Not
     * detected" with a blank path. Otherwise findMissingFile decides between "OK" and "Invalid",
     * and for Invalid the detail names the missing file. The registered path is shown in both
     * cases.
     */
    private void refreshAllGameRows() {
        GameDetector detector = new GameDetector();
        for (GameRowModel row : gameRows) {
            Optional<GameInstallation> opt = gameRegistry.getInstallation(row.getGame().id());
            if (opt.isEmpty()) {
                row.statusProperty().set("Not detected");
                row.pathProperty().set("");
                row.detailProperty().set("");
            } else {
                GameInstallation inst = opt.get();
                Path p = Path.of(inst.getPath());
                Optional<String> missing = detector.findMissingFile(row.getGame(), p);
                if (missing.isEmpty()) {
                    row.statusProperty().set("OK");
                    row.detailProperty().set("");
                } else {
                    row.statusProperty().set("Invalid");
                    row.detailProperty().set("Missing: " + missing.get());
                }
                row.pathProperty().set(inst.getPath());
            }
        }
    }

    /**
     * Cancelling the chooser returns null and changes nothing. A chosen folder is checked with
     * findMissingFile before registering: on a missing file a warning is shown and the registry is
     * left unchanged; otherwise the folder is registered as a manual install and every row is
     * refreshed.
     */
    private void onBrowse(GameRowModel row) {
        if (row == null) return;
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Locate " + row.getGame().name() + " installation");
        File selected = chooser.showDialog(getOwner());
        if (selected == null) return;
        Path path = selected.toPath();

        GameDetector detector = new GameDetector();
        Optional<String> missing = detector.findMissingFile(row.getGame(), path);
        if (missing.isPresent()) {
            Alert a = new Alert(Alert.AlertType.WARNING,
                "Invalid installation: missing " + missing.get(), ButtonType.OK);
            a.initOwner(getOwner());
            a.showAndWait();
            return;
        }

        gameRegistry.registerManual(row.getGame(), path);
        refreshAllGameRows();
    }

    /**
     * Clears the game's registration before detecting, so a manual path is dropped first. The row
     * then shows whatever detectAndRegister registered, if anything.
     */
    private void onReDetect(GameRowModel row) {
        if (row == null) return;
        gameRegistry.clear(row.getGame().id());
        gameRegistry.detectAndRegister(row.getGame());
        refreshAllGameRows();
    }

    /**
     * Removes the game's registration, so after the refresh the row reads "Not detected" with an
     * empty path.
     */
    private void onClearGame(GameRowModel row) {
        if (row == null) return;
        gameRegistry.clear(row.getGame().id());
        refreshAllGameRows();
    }

    /**
     * The row model for one catalog game. It wraps a GameDefinition with observable status, path
     * and detail strings, and refreshAllGameRows sets all three.
     */
    public static class GameRowModel {
        private final GameDefinition game;
        private final SimpleStringProperty status = new SimpleStringProperty();
        private final SimpleStringProperty path = new SimpleStringProperty();
        private final SimpleStringProperty detail = new SimpleStringProperty();

        /**
         * The three properties stay null until the first refreshAllGameRows call.
         */
        public GameRowModel(GameDefinition game) { this.game = game; }

        public GameDefinition getGame() { return game; }
        public String getName() { return game.name(); }
        public StringProperty statusProperty() { return status; }
        public StringProperty pathProperty() { return path; }
        public StringProperty detailProperty() { return detail; }
    }
}
