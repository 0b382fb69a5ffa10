/*
 * Builds the form for creating a game room, filling its choices from the server's available games
 * (or the local game definitions when none come) and from the last saved room settings. Choosing a
 * game resets the player-count range and asks the server for that game's patches and ladders.
 * Choosing a patch then asks for that game's required mods, and each reply is applied on the
 * JavaFX thread. Pressing Create turns the form into a GameRoom and saves its settings for next
 * time, while any other button gives null. A deferred reselect of the restored game fires the same
 * listeners, so patches and mods load for it once the dialog is built.
 */
package info.galvofen.pgn.client.lobby;

import com.fasterxml.jackson.core.type.TypeReference;

import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.patcher.ModService;
import info.galvofen.pgn.client.games.patcher.PatchInfo;
import info.galvofen.pgn.client.network.PgnApiClient;
import info.galvofen.pgn.client.network.model.GameInfo;
import info.galvofen.pgn.client.network.model.GameRoom;
import info.galvofen.pgn.client.network.model.LadderInfo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/**
 * Dialog whose result is the GameRoom built from the form on Create, or null for Cancel.
 */
public class CreateRoomDialog extends Dialog<GameRoom> {

    /**
     * Maps each game's display name to the slug or id sent to the server and saved in the config;
     * the combo box shows these keys sorted, not in insertion order.
     */
    private final Map<String, String> GAME_OPTIONS = new LinkedHashMap<>();
    /**
     * Filled only from server games, so it stays empty when the local definitions are used, and
     * then the ladder lookup and the max-player range update are skipped.
     */
    private final Map<String, GameInfo> GAME_INFO = new LinkedHashMap<>();
    /**
     * Null when the one-argument constructor is used; then no patches, mods or ladders are
     * requested and the patch row shows the offline message.
     */
    private final PgnApiClient patchApiClient;

    /**
     * Builds the dialog with no server client and no server games, so only the local game
     * definitions are offered.
     */
    public CreateRoomDialog(Window owner) {
        this(owner, null, null);
    }

    public CreateRoomDialog(Window owner, PgnApiClient apiClient, List<GameInfo> serverGames) {
        this.patchApiClient = apiClient;
        if (serverGames != null) {
            for (GameInfo game : serverGames) {
                // Unavailable games are left out; if two games share a name, the later one
                // replaces the earlier entry.
                if (game.isAvailable()) {
                    GAME_OPTIONS.put(game.getName(), game.getSlug());
                    GAME_INFO.put(game.getName(), game);
                }
            }
        }
        // Falls back to the local definitions when the server list is null or has no available
        // game.
        if (GAME_OPTIONS.isEmpty()) {
            for (GameDefinition game : GameDefinition.all()) {
                GAME_OPTIONS.put(game.name(), game.id());
            }
        }

        initOwner(owner);
        setTitle("Create Room");
        setHeaderText("Create a new game room");

        // Buttons
        ButtonType createButton = new ButtonType("Create", ButtonBar.ButtonData.OK_DONE);
        getDialogPane().getButtonTypes().addAll(createButton, ButtonType.CANCEL);

        // Form
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));

        String labelStyle = "-fx-text-fill: #b0bec5; -fx-font-size: 13px;";
        // Supplies the title, description, game, patch, mod, player count and check boxes from the
        // last Create; the password and ladder are not restored.
        LastRoomConfig lastConfig = LastRoomConfig.load();

        // Room Title
        TextField titleField = new TextField();
        titleField.setPromptText("Room name");
        titleField.setPrefWidth(250);
        if (lastConfig.getTitle() != null) titleField.setText(lastConfig.getTitle());

        // Description
        TextArea descField = new TextArea();
        descField.setPromptText("Room description (optional)");
        descField.setPrefWidth(250);
        descField.setPrefRowCount(2);
        descField.setWrapText(true);
        if (lastConfig.getDescription() != null) descField.setText(lastConfig.getDescription());

        // Game type
        ComboBox<String> gameCombo = new ComboBox<>();
        gameCombo.getItems().addAll(GAME_OPTIONS.keySet().stream().sorted().toList());
        gameCombo.setPromptText("Select a game...");
        gameCombo.setPrefWidth(250);
        // Pre-select last used game
        if (lastConfig.getGameType() != null) {
            String gameName = GAME_OPTIONS.entrySet().stream()
                .filter(e -> e.getValue().equals(lastConfig.getGameType()))
                .map(Map.Entry::getKey).findFirst().orElse(null);
            if (gameName != null) gameCombo.setValue(gameName);
        }

        // Max players
        Spinner<Integer> maxPlayersSpinner = new Spinner<>(2, 8, lastConfig.getMaxPlayers() > 0 ? lastConfig.getMaxPlayers() : 4);
        // Not editable, so the value changes only through the arrows and stays within the
        // factory's range.
        maxPlayersSpinner.setEditable(false);
        maxPlayersSpinner.setPrefWidth(100);

        // Password
        TextField passwordField = new TextField();
        // An empty field makes a public room because the result converter turns empty text into
        // null.
        passwordField.setPromptText("Leave empty for public");
        passwordField.setPrefWidth(250);

        // Rated
        CheckBox ratedCheck = new CheckBox("Rated game");
        ratedCheck.setStyle(labelStyle);
        ratedCheck.setSelected(lastConfig.isRated());

        // Ladder selection (shown when rated is checked)
        ComboBox<String> ladderCombo = new ComboBox<>();
        ladderCombo.setPromptText("Select ladder...");
        ladderCombo.setPrefWidth(250);
        ladderCombo.setVisible(lastConfig.isRated());
        Label ladderLabel = new Label("Ladder:"); ladderLabel.setStyle(labelStyle);
        ladderLabel.setVisible(lastConfig.isRated());
        // Keeps the ladder row shown only while Rated is checked; the chosen ladder is also
        // dropped from the result when unchecked.
        ratedCheck.selectedProperty().addListener((obs, old, rated) -> {
            ladderCombo.setVisible(rated);
            ladderLabel.setVisible(rated);
        });
        // Load ladders when game selected
        Runnable loadLaddersForGame = () -> {
            String sel = gameCombo.getSelectionModel().getSelectedItem();
            if (sel == null) return;
            GameInfo selectedGameInfo = GAME_INFO.get(sel);
            if (selectedGameInfo == null) return;
            if (patchApiClient != null) {
                patchApiClient.get("/api/ladders",
                    new TypeReference<List<LadderInfo>>() {})
                    .thenAccept(ladders -> Platform.runLater(() -> {
                        ladderCombo.getItems().clear();
                        if (ladders != null) {
                            for (var l : ladders) {
                                if (l.getGameId() == selectedGameInfo.getId() && l.isActive()) {
                                    ladderCombo.getItems().add(l.getName());
                                }
                            }
                        }
                        // Preselects the first matching ladder so a rated room gets a ladder
                        // without an extra click.
                        if (!ladderCombo.getItems().isEmpty()) ladderCombo.getSelectionModel().selectFirst();
                    })).exceptionally(ex -> {
                        // No ladders are known for the selected game, so none of another game's stay.
                        Platform.runLater(() -> ladderCombo.getItems().clear());
                        return null;
                    });
            }
        };
        gameCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> loadLaddersForGame.run());

        // Spectators
        CheckBox spectatorsCheck = new CheckBox("Allow spectators");
        spectatorsCheck.setStyle(labelStyle);
        spectatorsCheck.setSelected(lastConfig.isSpectatorAllowed());

        // Patch selection (dynamic based on selected game)
        ComboBox<String> patchCombo = new ComboBox<>();
        patchCombo.setPromptText("Loading patches...");
        patchCombo.setPrefWidth(250);
        Label patchLabel = new Label("Patch:"); patchLabel.setStyle(labelStyle);
        Label patchLoading = new Label("Loading patches...");
        patchLoading.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11;");
        patchLoading.setVisible(false);

        // Populate patch dropdown when game is selected
        gameCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> {
            // A null selection, as caused by the reset in the deferred reselect, does nothing
            // here, so the patch list is not cleared twice.
            if (selected == null) return;
            String gameId = GAME_OPTIONS.getOrDefault(selected, "");
            GameInfo info = GAME_INFO.get(selected);

            // Update max players range
            if (info != null && info.getMaxPlayers() > 0) {
                // The range is capped by the server's max for the game. The value is the saved
                // player count for the saved game, else 4, within that range. For example, max 6
                // gives 2..6 starting at 4, and max 3 gives 2..3 starting at 3.
                int players = gameId.equals(lastConfig.getGameType()) && lastConfig.getMaxPlayers() > 0
                        ? lastConfig.getMaxPlayers() : 4;
                maxPlayersSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(2, info.getMaxPlayers(), Math.min(players, info.getMaxPlayers())));
            }

            // Load patches
            patchCombo.getItems().clear();
            patchLoading.setVisible(true);
            patchLoading.setText("Loading patches...");

            if (patchApiClient != null) {
                // Runs asynchronously; the UI changes inside are posted with Platform.runLater
                // because the reply may arrive off the JavaFX thread.
                patchApiClient.getPatches(gameId).thenAccept(patchInfo -> {
                    Platform.runLater(() -> {
                        patchLoading.setVisible(false);
                        if (patchInfo != null && patchInfo.getVersions() != null && !patchInfo.getVersions().isEmpty()) {
                            for (PatchInfo.PatchVersion v : patchInfo.getVersions()) {
                                patchCombo.getItems().add(v.getDisplayName());
                            }
                            // Selecting the saved patch, else the first, fires loadMods again for
                            // that patch.
                            patchCombo.getSelectionModel().select(Math.max(0, patchCombo.getItems().indexOf(lastConfig.getPatchName())));
                        } else {
                            patchCombo.setPromptText("No patches available yet");
                        }
                    });
                }).exceptionally(ex -> {
                    Platform.runLater(() -> {
                        patchLoading.setText("No patches available");
                        patchLoading.setVisible(true);
                    });
                    return null;
                });
            } else {
                // The label was made visible above, so this text stays shown in place of a patch
                // list.
                patchLoading.setText("Offline — no patches available");
            }
        });

        // Layout
        int row = 0;
        // Row 0: Room Title
        Function<String, Label> styledLabel = text -> {
            Label l = new Label(text); l.setStyle(labelStyle); return l;
        };
        // Each row++ moves the next label and control down one grid row, so inserting a row only
        // needs it placed in this sequence.
        grid.add(styledLabel.apply("Room Name:"), 0, row);
        grid.add(titleField, 1, row++);

        // Row 1: Game
        grid.add(styledLabel.apply("Game:"), 0, row);
        grid.add(gameCombo, 1, row++);

        // Row 2: Patch
        grid.add(patchLabel, 0, row);
        // Mod selection (dynamic based on game)
        ComboBox<String> modCombo = new ComboBox<>();
        modCombo.setPromptText("No mod");
        modCombo.setPrefWidth(250);
        // Load mods for the selected game and patch
        Runnable loadMods = () -> {
            String selectedGame = gameCombo.getSelectionModel().getSelectedItem();
            if (selectedGame == null) return;
            String slug = GAME_OPTIONS.getOrDefault(selectedGame, "");
            modCombo.getItems().clear();
            modCombo.getItems().add("No mod");
            modCombo.getSelectionModel().selectFirst();
            if (patchApiClient != null && !slug.isBlank()) {
                String selectedPatch = patchCombo.getSelectionModel().getSelectedItem();
                String query = "/api/mods?game="+ slug;
                // The patch display name is URL-encoded as UTF-8 before it is appended as the
                // patch parameter; with no patch selected the parameter is left off.
                if (selectedPatch != null && !selectedPatch.isBlank()) query += "&patch=" + URLEncoder.encode(selectedPatch, StandardCharsets.UTF_8);
                patchApiClient.get(query, new TypeReference<List<ModService.ModInfo>>() {})
                        .thenAccept(mods -> Platform.runLater(() -> {
                            // A reply for a game or patch no longer selected is dropped, so an
                            // earlier request adds nothing to the list of the current one.
                            if (!selectedGame.equals(gameCombo.getSelectionModel().getSelectedItem())
                                    || !Objects.equals(selectedPatch, patchCombo.getSelectionModel().getSelectedItem())) return;
                            if (mods != null) {
                                for (ModService.ModInfo m : mods) {
                                    // Only required mods are listed, each shown as its name, " v"
                                    // and its version, for example a mod named X at version 2
                                    // appears as "X v2". That text is what gets saved and compared
                                    // at restore time.
                                    if (m.isRequired()) modCombo.getItems().add(m.getName() + " v" + m.getVersion());
                                }
                            }
                            // The saved mod comes back selected when the game and patch offer it.
                            if (modCombo.getItems().contains(lastConfig.getModName())) modCombo.setValue(lastConfig.getModName());
                        })).exceptionally(ex -> null);
            }
        };
        // Reload mods when patch changes
        patchCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> loadMods.run());
        grid.add(patchCombo, 1, row++);
        // The loading label gets its own row under the patch combo, so the mod row comes after it.
        grid.add(patchLoading, 1, row++);
        // Row 4: Mod
        grid.add(styledLabel.apply("Mod:"), 0, row);
        grid.add(modCombo, 1, row++);
        grid.add(styledLabel.apply("Description:"), 0, row);
        grid.add(descField, 1, row++);

        // Row 6: Max Players
        grid.add(styledLabel.apply("Max Players:"), 0, row);
        grid.add(maxPlayersSpinner, 1, row++);

        // Row 7: Password
        grid.add(styledLabel.apply("Password:"), 0, row);
        grid.add(passwordField, 1, row++);

        // Row 8: Rated
        grid.add(ratedCheck, 1, row++);

        // Row 9: Ladder (visible when rated)
        grid.add(ladderLabel, 0, row);
        grid.add(ladderCombo, 1, row++);

        // Row 10: Spectators
        grid.add(spectatorsCheck, 1, row++);

        getDialogPane().setContent(grid);
        getDialogPane().setStyle("-fx-background-color: #1a2332;");

        // Disable create when title or game not set
        Node createBtn = getDialogPane().lookupButton(createButton);
        createBtn.setDisable(true);
        Runnable validateForm = () -> {
            // A title of only spaces counts as missing because it is trimmed before the check.
            boolean hasTitle = titleField.getText() != null && !titleField.getText().trim().isEmpty();
            boolean hasGame = gameCombo.getSelectionModel().getSelectedItem() != null;
            createBtn.setDisable(!hasTitle || !hasGame);
        };
        // The restored title is set before this listener is added, so with a saved title and game
        // the button is first enabled by the game events of the deferred reselect.
        titleField.textProperty().addListener((obs, old, val) -> validateForm.run());
        gameCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> validateForm.run());

        // Result converter
        setResultConverter(btn -> {
            if (btn == createButton) {
                GameRoom room = new GameRoom();
                room.setTitle(titleField.getText().trim());
                // Falls back to "rt3" when the selected name has no entry in the map.
                room.setGameType(GAME_OPTIONS.getOrDefault(gameCombo.getValue(), "rt3"));
                room.setMaxPlayers(maxPlayersSpinner.getValue());
                // Only empty text means no password; a password of spaces is kept as typed.
                room.setPassword(passwordField.getText().isEmpty() ? null : passwordField.getText());
                room.setRated(ratedCheck.isSelected());
                // The ladder counts only for a rated room.
                room.setLadderName(ratedCheck.isSelected() ? ladderCombo.getValue() : null);
                room.setSpectatorAllowed(spectatorsCheck.isSelected());
                room.setPatchName(patchCombo.getValue());
                // The "No mod" placeholder is stored as null, so only a real mod name reaches the
                // room.
                room.setModName("No mod".equals(modCombo.getValue()) ? null : modCombo.getValue());
                // A blank description becomes null; any other is trimmed.
                room.setDescription(descField.getText().isBlank() ? null : descField.getText().trim());
                // Save last-used config
                LastRoomConfig config = new LastRoomConfig();
                config.setTitle(room.getTitle());
                config.setGameType(room.getGameType());
                config.setPatchName(room.getPatchName());
                config.setModName(room.getModName());
                config.setDescription(room.getDescription());
                config.setMaxPlayers(room.getMaxPlayers());
                config.setRated(room.isRated());
                config.setSpectatorAllowed(room.isSpectatorAllowed());
                config.save();
                return room;
            }
            return null;
        });

        // Trigger patch/mod loading for pre-selected game
        Platform.runLater(() -> {
            titleField.requestFocus();
            if (gameCombo.getValue() != null) {
                // Fire the selection listener to load patches/mods for the pre-selected game
                String selected = gameCombo.getValue();
                gameCombo.setValue(null);
                gameCombo.setValue(selected);
            }
        });
    }
}
