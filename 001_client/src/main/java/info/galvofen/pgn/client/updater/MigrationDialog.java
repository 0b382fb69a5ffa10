/*
 * Builds a confirmation dialog that shows the legacy and per-user install paths and returns the
 * button the user picked; it only asks and performs no migration itself. Its dark look comes from
 * inline styles set here, not from a stylesheet.
 */
package info.galvofen.pgn.client.updater;

import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Dialog prompting user to migrate from legacy Program Files install to LOCALAPPDATA.
 */
public class MigrationDialog extends Dialog<ButtonType> {

    /**
     * The button types are shared static instances, so callers identify the choice by comparing
     * the dialog result with MIGRATE or LATER. LATER carries CANCEL_CLOSE data, which lets the
     * window be closed and yields LATER as the result.
     */
    public static final ButtonType MIGRATE = new ButtonType("Migrate", ButtonBar.ButtonData.OK_DONE);
    public static final ButtonType LATER = new ButtonType("Later", ButtonBar.ButtonData.CANCEL_CLOSE);

    public MigrationDialog(Window owner, Path legacyPath, Path newPath) {
        // Setting the owner before the dialog is shown keeps it positioned over that window.
        initOwner(owner);
        setTitle("PGN Client — Migration");
        setHeaderText("New installation location available");

        getDialogPane().getButtonTypes().addAll(MIGRATE, LATER);

        VBox content = new VBox(12);
        content.setPadding(new Insets(15));
        content.setAlignment(Pos.CENTER_LEFT);

        Label info = new Label(
            "PGN Client is currently installed in a system-protected folder\n" +
            "that requires Administrator privileges to update.\n\n" +
            "We can migrate to a user folder where future updates\n" +
            "are seamless — like Discord or VS Code."
        );
        info.setStyle("-fx-text-fill: #ecf0f1; -fx-font-size: 13px;");
        info.setWrapText(true);

        // Paths are shown through Path.toString, so they appear with the platform's own
        // separators.
        Label current = new Label("Current: " + legacyPath);
        current.setStyle("-fx-text-fill: #e74c3c; -fx-font-size: 12px;");

        Label next = new Label("New: " + newPath);
        next.setStyle("-fx-text-fill: #2ecc71; -fx-font-size: 12px;");

        Label note = new Label("Your settings and game configurations will be preserved.");
        note.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px; -fx-font-style: italic;");

        content.getChildren().addAll(info, current, next, note);
        getDialogPane().setContent(content);
        getDialogPane().setStyle("-fx-background-color: #1a2332;");
    }
}
