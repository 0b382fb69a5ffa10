/*
 * Shows an undecorated, application-modal window with a status line, a hand-built progress bar and
 * a percentage label. Callers drive it through updateProgress, setStatus, setInstalling and
 * setFailed. The bar is a fixed-width track with a fill Region stacked on its left edge, and
 * progress is drawn by pinning the fill's width. A Close button stays hidden until setFailed
 * reveals it. Every method touches scene nodes and belongs on the JavaFX thread.
 */
package info.galvofen.pgn.client.updater;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal progress dialog for update downloads.
 */
public class UpdateProgressDialog extends Stage {

    private static final Logger log = LoggerFactory.getLogger(UpdateProgressDialog.class);

    /**
     * Track width in pixels; the fill's width is this value times the clamped progress fraction.
     */
    private static final double TRACK_WIDTH = 350;

    private final Region progressTrack;
    private final Region progressFill;
    private final StackPane progressContainer;
    private final Label statusLabel;
    private final Label detailLabel;
    /**
     * Starts at -1 so the first 0% report is logged.
     */
    private int lastLoggedPct = -1;

    public UpdateProgressDialog(Stage owner, String newVersion) {
        initOwner(owner);
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.UNDECORATED);
        setTitle("Updating PGN Client");
        setResizable(false);
        setWidth(420);
        setHeight(180);

        // Root layout
        VBox root = new VBox(12);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(25));
        root.setStyle(
                "-fx-background-color: #1a2332; " +
                "-fx-border-color: #3498db; " +
                "-fx-border-width: 2; " +
                "-fx-border-radius: 8; " +
                "-fx-background-radius: 8;");

        // Status label
        statusLabel = new Label("Downloading PGN Client v" + newVersion + "...");
        statusLabel.setStyle("-fx-text-fill: #ecf0f1; -fx-font-size: 14px; -fx-font-weight: bold;");

        // Progress bar: track (background) + fill (overlay)
        progressTrack = new Region();
        progressTrack.setMinWidth(TRACK_WIDTH);
        progressTrack.setPrefWidth(TRACK_WIDTH);
        progressTrack.setMinHeight(20);
        progressTrack.setPrefHeight(20);
        progressTrack.setStyle("-fx-background-color: #34495e; -fx-background-radius: 6;");

        progressFill = new Region();
        progressFill.setMinHeight(16);
        progressFill.setPrefHeight(16);
        progressFill.setMinWidth(0);
        progressFill.setPrefWidth(0);
        // Min, pref and max are all pinned because a StackPane stretches children up to their max
        // width; without the max the fill would cover the whole track.
        progressFill.setMaxWidth(0);
        progressFill.setStyle("-fx-background-color: linear-gradient(to right, #2980b9, #3498db); -fx-background-radius: 4;");

        progressContainer = new StackPane(progressTrack, progressFill);
        // CENTER_LEFT anchors the fill at the track's left edge, so it grows rightward as its
        // width increases.
        progressContainer.setAlignment(Pos.CENTER_LEFT);
        progressContainer.setMinWidth(TRACK_WIDTH);
        progressContainer.setPrefWidth(TRACK_WIDTH);
        progressContainer.setMinHeight(20);
        progressContainer.setPrefHeight(20);

        // Detail label
        detailLabel = new Label("0%");
        detailLabel.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 12px;");

        // Close button (only shown on error)
        Button closeButton = new Button("Close");
        closeButton.setStyle(
                "-fx-background-color: #e74c3c; " +
                "-fx-text-fill: white; " +
                "-fx-font-weight: bold; " +
                "-fx-padding: 8 20;");
        closeButton.setVisible(false);
        closeButton.setOnAction(e -> close());

        root.getChildren().addAll(statusLabel, progressContainer, detailLabel, closeButton);

        Scene scene = new Scene(root);

        // Apply dark theme
        var css = getClass().getResource("/css/dark-theme.css");
        // The stylesheet is optional; when the resource is absent only the inline styles apply.
        if (css != null) {
            scene.getStylesheets().add(css.toExternalForm());
        }

        setScene(scene);
    }

    /**
     * Updates progress. Must be called from JavaFX thread.
     */
    public void updateProgress(double progress) {
        // Progress is clamped to 0..1 for the width, so 0.37 gives about 129.5 px and 1.4 gives
        // the full 350.
        double width = TRACK_WIDTH * Math.max(0, Math.min(1, progress));
        progressFill.setMinWidth(width);
        progressFill.setPrefWidth(width);
        progressFill.setMaxWidth(width);

        // The label uses the unclamped value truncated toward zero, so 0.379 shows 37%.
        int pct = (int) (progress * 100);
        detailLabel.setText(pct + "%");

        // Log at 10% intervals
        if (pct % 10 == 0 && pct != lastLoggedPct) {
            lastLoggedPct = pct;
            log.info("Download progress: {}%", pct);
        }
    }

    /**
     * Sets a custom status message.
     */
    public void setStatus(String status) {
        statusLabel.setText(status);
    }

    /**
     * Shows "Installing update..." status after download completes.
     */
    public void setInstalling() {
        log.info("Download complete — launching installer");
        statusLabel.setText("Installing update...");
        // Fill bar to 100%
        progressFill.setMinWidth(TRACK_WIDTH);
        progressFill.setPrefWidth(TRACK_WIDTH);
        progressFill.setMaxWidth(TRACK_WIDTH);
        detailLabel.setText("Please wait");
    }

    /**
     * Shows error state.
     */
    public void setFailed(String error) {
        log.error("Download failed: {}", error);
        statusLabel.setText("Update failed");
        detailLabel.setText(error);
        detailLabel.setStyle("-fx-text-fill: #e74c3c; -fx-font-size: 12px;");
        progressFill.setMaxWidth(0);
        progressFill.setStyle("-fx-background-color: #e74c3c; -fx-background-radius: 5;");

        // Show close button
        VBox root = (VBox) getScene().getRoot();
        root.getChildren().stream()
                .filter(n -> n instanceof Button)
                .findFirst()
                .ifPresent(btn -> btn.setVisible(true));
    }
}
