/*
 * Builds an update prompt from an UpdateResult: a required update offers only DOWNLOAD, so there
 * is no skip choice, while an optional one adds SKIP. The content stacks the current and new
 * version side by side, the download size when known, and a red warning for required updates.
 */
package info.galvofen.pgn.client.updater;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Dialog shown when an update is available.
 */
public class UpdateDialog extends Dialog<ButtonType> {

  /**
   * Public constants so callers can compare the dialog's result against them; the ButtonData
   * values let ButtonBar order the buttons by platform convention.
   */
  public static final ButtonType DOWNLOAD = new ButtonType("Download", ButtonBar.ButtonData.OK_DONE);
  public static final ButtonType SKIP = new ButtonType("Skip", ButtonBar.ButtonData.CANCEL_CLOSE);

  public UpdateDialog(Window owner, UpdateResult result) {
    initOwner(owner);

    // Set title and header based on update requirement
    if (result.required()) {
      setTitle("Required Update");
      setHeaderText("You must update to continue");
      getDialogPane().getButtonTypes().addAll(DOWNLOAD);
    } else {
      setTitle("Update Available");
      setHeaderText("A new version is available");
      getDialogPane().getButtonTypes().addAll(DOWNLOAD, SKIP);
    }

    // Create content
    VBox content = new VBox(12);
    content.setPadding(new Insets(10));
    content.setAlignment(Pos.CENTER_LEFT);

    // Version info
    HBox versionBox = new HBox(20);
    versionBox.setAlignment(Pos.CENTER_LEFT);
    versionBox.getChildren().addAll(
        createVersionLabel("Current:", result.currentVersion()),
        new Label("→"),
        createVersionLabel("New:", result.newVersion())
    );
    content.getChildren().add(versionBox);

    // Download size
    if (result.downloadSize() > 0) {
      Label sizeLabel = new Label("Download size: " + formatSize(result.downloadSize()));
      sizeLabel.setStyle("-fx-text-fill: #95a5a6;");
      content.getChildren().add(sizeLabel);
    }

    // Message
    if (result.required()) {
      Label requiredLabel = new Label("This update is required to connect to the server.");
      requiredLabel.setStyle("-fx-text-fill: #e74c3c; -fx-font-weight: bold;");
      content.getChildren().add(requiredLabel);
    }

    getDialogPane().setContent(content);
    getDialogPane().setStyle("-fx-background-color: #1a2332;");
  }

  /**
   * Stacks a small grey caption over the version in large bold text, with "v" prepended to the
   * given version string.
   */
  private VBox createVersionLabel(String label, String version) {
    VBox box = new VBox(2);
    Label lbl = new Label(label);
    lbl.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px;");
    Label ver = new Label("v" + version);
    ver.setStyle("-fx-text-fill: #ecf0f1; -fx-font-size: 16px; -fx-font-weight: bold;");
    box.getChildren().addAll(lbl, ver);
    return box;
  }

  /**
   * Uses binary units, so 1536 bytes gives "1.5 KB" and 5242880 gives "5.0 MB"; String.format uses
   * the default locale's decimal separator.
   */
  private String formatSize(long bytes) {
    if (bytes < 1024) return bytes + " B";
    if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
    return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
  }
}
