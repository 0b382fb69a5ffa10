package info.galvofen.pgn.client.games.health;

import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.patcher.AoE2PatchOrchestrator;
import info.galvofen.pgn.client.games.patcher.ElevationRelauncher;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal "Set up <game>" dialog.
 *
 * Layout:
 *   ┌──────────────────────────────────────────────────────┐
 *   │  Header: "PGN needs to set up <game> before ..."    │
 *   │  ─────────────────────────────────────────────────  │
 *   │  Checklist table (icon / step / status)             │
 *   │  ─────────────────────────────────────────────────  │
 *   │  [Progress bar / status message]                    │
 *   │  [Fix now]   [Cancel]                               │
 *   └──────────────────────────────────────────────────────┘
 *
 * On "Fix now":
 *  1. The buttons become disabled and a progress bar appears.
 *  2. Async task calls {@link AoE2PatchOrchestrator#prepare}.
 *  3. On success all rows are marked done and [Fix now] becomes [Close],
 *     which completes the future returned by {@link #showAndWait} with true.
 *  4. On failure the status message shows the error, and [Fix now] becomes
 *     [Retry] (or [Relaunch as Admin] when administrator rights are needed).
 *
 * The dialog never blocks the FX thread.
 */
public class GameSetupDialog {

    private static final Logger log = LoggerFactory.getLogger(GameSetupDialog.class);

    private final Window owner;
    private final GameDefinition game;
    private final GameHealth initialHealth;

    private Stage stage;
    private Button fixBtn;
    private Button cancelBtn;
    private Label statusLabel;
    private ProgressBar progress;
    private javafx.collections.ObservableList<ChecklistRow> rows;

    /**
     * Completed once. close() checks isDone, so any later result is ignored.
     */
    private final CompletableFuture<Boolean> completion = new CompletableFuture<>();

    public GameSetupDialog(Window owner, GameDefinition game, GameHealth health) {
        this.owner = owner;
        this.game = game;
        this.initialHealth = health;
    }

    /**
     * Opens the dialog and returns a future that completes with `true` on
     * successful setup, `false` if the user cancelled or closed the dialog.
     */
    public CompletableFuture<Boolean> showAndWait() {
        // Returns at once without blocking. The stage is built on the FX thread, so this may be
        // called from any thread. The future completes only when close() runs.
        Platform.runLater(this::buildAndShow);
        return completion;
    }

    private void buildAndShow() {
        stage = new Stage();
        stage.initOwner(owner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Set up " + game.name());

        // Header
        Label header = new Label("PGN needs to set up " + game.name() + " before you can play.");
        header.setWrapText(true);
        header.setStyle("-fx-font-size: 13px; -fx-text-fill: #ecf0f1;");

        // Checklist table
        rows = javafx.collections.FXCollections.observableArrayList();
        // "Already done" is also the marker that highlightMatchingRow and markAllDone use to spot
        // rows that passed at the start. Changing the text here affects both.
        for (GameHealth.CheckItem item : initialHealth.checklist()) {
            rows.add(new ChecklistRow(
                    item.id(),
                    item.label(),
                    item.ok() ? "Already done" : (item.detail() != null ? item.detail() : "Pending"),
                    item.ok() ? "✅" : "⬜"));
        }
        TableView<ChecklistRow> table = new TableView<>(rows);
        table.setPlaceholder(new Label("Nothing to do"));
        TableColumn<ChecklistRow, String> stateCol = new TableColumn<>("");
        stateCol.setCellValueFactory(c -> c.getValue().iconProperty());
        stateCol.setPrefWidth(36);

        TableColumn<ChecklistRow, String> labelCol = new TableColumn<>("Step");
        labelCol.setCellValueFactory(c -> c.getValue().labelProperty());
        labelCol.setPrefWidth(260);

        TableColumn<ChecklistRow, String> detailCol = new TableColumn<>("Status");
        detailCol.setCellValueFactory(c -> c.getValue().detailProperty());
        detailCol.setPrefWidth(320);

        table.getColumns().addAll(stateCol, labelCol, detailCol);
        table.setPrefHeight(220);

        // This counts the writable row too. A game the checker rated READY but whose folder is not
        // writable still opens with "Fix now".
        boolean allDone = initialHealth.checklist().stream().allMatch(GameHealth.CheckItem::ok);
        statusLabel = new Label(allDone
                ? "Done — " + game.name() + " is ready to play."
                : "Click 'Fix now' to let PGN take care of it.");
        statusLabel.setStyle("-fx-text-fill: " + (allDone ? "#2ecc71" : "#bdc3c7") + ";");

        progress = new ProgressBar(0);
        progress.setPrefWidth(Double.MAX_VALUE);
        progress.setVisible(false);

        // Buttons
        fixBtn = new Button(allDone ? "Close" : "Fix now");
        fixBtn.setDefaultButton(true);
        // With nothing failing, the primary button just closes with success.
        fixBtn.setOnAction(allDone ? e -> close(true) : e -> runFix());
        cancelBtn = new Button("Cancel");
        cancelBtn.setCancelButton(true);
        cancelBtn.setOnAction(e -> close(false));

        HBox buttons = new HBox(10, fixBtn, cancelBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        VBox body = new VBox(10, header, table, progress, statusLabel);
        body.setPadding(new Insets(16));
        BorderPane root = new BorderPane();
        root.setCenter(body);

        HBox footer = new HBox(buttons);
        footer.setPadding(new Insets(0, 16, 16, 16));
        footer.setAlignment(Pos.CENTER_RIGHT);
        root.setBottom(footer);

        Scene scene = new Scene(root, 700, 380);
        scene.getRoot().setStyle("-fx-background-color: #2c3e50;");
        stage.setScene(scene);
        // The window close button reports false unless a result was already recorded.
        // Stage.close() itself does not fire this handler.
        stage.setOnCloseRequest(e -> {
            if (!completion.isDone()) close(false);
        });
        stage.show();
    }

    // Last message from the orchestrator; used to pick the failure handling after prepare().
    private volatile String lastStatusMessage = "";

    private void runFix() {
        fixBtn.setDisable(true);
        cancelBtn.setDisable(true);
        progress.setVisible(true);
        progress.setProgress(-1); // indeterminate
        statusLabel.setText("Setting up…");

        // installPath must be non-null, so the dialog needs a snapshot that came from a completed
        // check; Path.of(null) throws.
        Path gameDir = Path.of(initialHealth.installPath());

        // Runs on the common ForkJoinPool. IOException and unchecked exceptions are turned into
        // false here, so the failure handling below always runs.
        CompletableFuture.supplyAsync(() -> {
            try {
                AoE2PatchOrchestrator orch = new AoE2PatchOrchestrator();
                // Stream every status message from the orchestrator into the UI
                // and flip the corresponding checklist row's icon to "in progress".
                // Marshal only the FX-thread work through Platform.runLater.
                orch.setStatusCallback(msg -> {
                    // Written on the worker thread before posting to the FX thread, so the failure
                    // handling below reads the final message.
                    lastStatusMessage = msg;
                    Platform.runLater(() -> {
                        statusLabel.setText(msg);
                        log.info("Setup[{}]: {}", game.id(), msg);
                        highlightMatchingRow(msg);
                    });
                });
                return orch.prepare(gameDir, "conquerors");
            } catch (IOException | RuntimeException e) {
                log.warn("Setup failed", e);
                return false;
            }
        }).thenAccept(ok -> Platform.runLater(() -> {
            // Replaces the indeterminate bar with a full or an empty one.
            progress.setProgress(ok ? 1.0 : 0.0);
            if (ok) {
                statusLabel.setText("Done — " + game.name() + " is ready to play.");
                markAllDone();
                fixBtn.setText("Close");
                fixBtn.setDisable(false);
                fixBtn.setOnAction(e -> close(true));
            } else {
                // The failure branch is chosen from the text of the orchestrator's last message.
                // The administrator test comes first, so a message matching both goes to the
                // relaunch path.
                String errorMsg = lastStatusMessage;
                if (errorMsg != null && errorMsg.contains("administrator rights required")) {
                    statusLabel.setText(errorMsg);
                    statusLabel.setStyle("-fx-text-fill: #e74c3c; -fx-wrap-text: true;");
                    fixBtn.setText("Relaunch as Admin");
                    fixBtn.setDisable(false);
                    fixBtn.setOnAction(e -> {
                        // On a successful relaunch the whole application exits, and completion is
                        // left incomplete.
                        if (ElevationRelauncher.relaunchElevated()) {
                            Platform.exit();
                        } else {
                            statusLabel.setText("Could not relaunch. Right-click PGN Client → Run as administrator.");
                        }
                    });
                    cancelBtn.setDisable(false);
                } else if (errorMsg != null && errorMsg.startsWith("ERROR:")) {
                    statusLabel.setText(errorMsg);
                    statusLabel.setStyle("-fx-text-fill: #e74c3c; -fx-wrap-text: true;");
                    fixBtn.setText("Retry");
                    fixBtn.setDisable(false);
                    cancelBtn.setDisable(false);
                    // Retry re-enters runFix, which builds a fresh orchestrator and status
                    // callback.
                    fixBtn.setOnAction(e -> runFix());
                } else {
                    statusLabel.setText("Setup did not finish. Check the client log for details.");
                    fixBtn.setText("Retry");
                    fixBtn.setDisable(false);
                    cancelBtn.setDisable(false);
                    fixBtn.setOnAction(e -> runFix());
                }
            }
        }));
    }

    /**
     * Updates the icon of the checklist row that the current status message
     * refers to, using substring matches on the message.
     */
    private void highlightMatchingRow(String msg) {
        // Lower-casing makes the keyword match case-insensitive. One message can highlight several
        // rows. The writable, base, userpatch and directplay rows have no keyword, so they keep
        // their initial state until markAllDone.
        String lower = msg.toLowerCase();

        for (ChecklistRow row : rows) {
            // Already-green rows stay green.
            if ("Already done".equals(row.getDetail())) continue;
            // Map message keywords → checklist row id
            if (row.id.equals("10c") && lower.contains("1.0c")) {
                row.setIcon("⏳");
                row.setDetail(msg);
            } else if (row.id.equals("pgn-package") && (lower.contains("extract") || lower.contains("patched exe"))) {
                row.setIcon("⏳");
                row.setDetail(msg);
            } else if (row.id.equals("dplayx") && lower.contains("dplayx")) {
                row.setIcon("⏳");
                row.setDetail(msg);
            } else if (row.id.equals("pgn-config") && lower.contains("pgn_config")) {
                row.setIcon("⏳");
                row.setDetail(msg);
            }
        }
    }

    /**
     * Every row turns green on success, including rows that were never highlighted. Rows that
     * passed at the start keep "Already done".
     */
    private void markAllDone() {
        for (ChecklistRow row : rows) {
            row.setIcon("✅");
            if (!"Already done".equals(row.getDetail())) {
                row.setDetail("Done");
            }
        }
    }

    /**
     * A second call leaves the first result in place. stage is null if this runs before
     * buildAndShow.
     */
    private void close(boolean success) {
        if (!completion.isDone()) completion.complete(success);
        if (stage != null) stage.close();
    }

    /** Row for the checklist TableView — strings are observable for live updates. */
    public static class ChecklistRow {
        /**
         * Matched against GameHealth.CheckItem ids in highlightMatchingRow.
         */
        final String id;
        private final javafx.beans.property.SimpleStringProperty label;
        private final javafx.beans.property.SimpleStringProperty detail;
        private final javafx.beans.property.SimpleStringProperty icon;

        ChecklistRow(String id, String label, String detail, String icon) {
            this.id = id;
            this.label = new javafx.beans.property.SimpleStringProperty(label);
            this.detail = new javafx.beans.property.SimpleStringProperty(detail);
            this.icon = new javafx.beans.property.SimpleStringProperty(icon);
        }

        public javafx.beans.property.StringProperty labelProperty() { return label; }
        public javafx.beans.property.StringProperty detailProperty() { return detail; }
        public javafx.beans.property.StringProperty iconProperty() { return icon; }

        public String getDetail() { return detail.get(); }
        public void setDetail(String s) { detail.set(s); }
        public void setIcon(String s) { icon.set(s); }
    }
}
