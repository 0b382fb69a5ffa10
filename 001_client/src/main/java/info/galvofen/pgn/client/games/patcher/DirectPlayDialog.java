/*
 * Builds a dark-styled dialog that shows a DirectPlayStatus with a green or red dot, a fixed
 * explanation and manual enabling steps. The buttons depend on the status: a non-functional status
 * offers automatic enabling, manual or cancel, while a functional one offers only OK. The caller
 * reads the pressed ButtonType and compares it with the two public constants.
 */
package info.galvofen.pgn.client.games.patcher;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Window;

public class DirectPlayDialog extends Dialog<ButtonType> {

    /**
     * Callers compare the dialog's result with these instances; the YES and NO button data set
     * their place in the button bar.
     */
    public static final ButtonType ENABLE_AUTO = new ButtonType("Enable Automatically", ButtonBar.ButtonData.YES);
    public static final ButtonType MANUAL = new ButtonType("I'll do it manually", ButtonBar.ButtonData.NO);

    public DirectPlayDialog(Window owner, DirectPlayDetector.DirectPlayStatus status) {
        initOwner(owner);
        setTitle("DirectPlay Required");
        setHeaderText("DirectPlay is needed for this game");

        var content = new VBox(12);
        content.setPadding(new Insets(15));

        var statusIndicator = new Circle(6);
        // Green when functional is true, red otherwise; dllsPresent is not shown anywhere.
        statusIndicator.setFill(status.functional() ? Color.web("#27ae60") : Color.web("#e74c3c"));

        var statusLabel = new Label(status.message());
        // The dot is the label's graphic, so it sits beside the status message.
        statusLabel.setGraphic(statusIndicator);
        statusLabel.setStyle("-fx-text-fill: #ecf0f1; -fx-font-size: 13px;");

        var explanation = new Label(
            "DirectPlay is a legacy Windows networking component required by classic games " +
            "like Age of Empires II, Railroad Tycoon 3, and Star Wars: Galactic Battlegrounds.\n\n" +
            "It is included in Windows 10/11 but disabled by default. " +
            "PGN can enable it for you (requires administrator privileges), " +
            "or you can enable it manually."
        );
        explanation.setWrapText(true);
        explanation.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 12px;");

        var manualSteps = new Label(
            "Manual steps:\n" +
            "1. Open Control Panel\n" +
            "2. Programs → Turn Windows features on or off\n" +
            "3. Expand 'Legacy Components'\n" +
            "4. Check 'DirectPlay'\n" +
            "5. Click OK and wait for installation"
        );
        manualSteps.setWrapText(true);
        manualSteps.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px; -fx-padding: 10 0 0 20;");

        content.getChildren().addAll(statusLabel, explanation, manualSteps);
        getDialogPane().setContent(content);
        getDialogPane().setStyle("-fx-background-color: #1a2332;");

        // Only the non-functional case offers ENABLE_AUTO, so the dialog cannot start enabling
        // when the status already reports functional.
        if (!status.functional()) {
            getDialogPane().getButtonTypes().addAll(ENABLE_AUTO, MANUAL, ButtonType.CANCEL);
        } else {
            getDialogPane().getButtonTypes().add(ButtonType.OK);
        }
    }
}
