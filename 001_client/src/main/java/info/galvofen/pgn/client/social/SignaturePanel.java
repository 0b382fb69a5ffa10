/*
 * Builds a dialog around one signature image address formed from the server URL and username. It
 * shows a preview loaded from that address and four read-only rows that render the same address as
 * a plain URL, BBCode, Markdown and HTML. Each row comes from createCopyRow, whose button puts
 * that row's text on the system clipboard. The dialog has only a Close button and yields no
 * result.
 */
package info.galvofen.pgn.client.social;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel for viewing and copying the user's game signature image URL.
 * Shows a preview and formatted URLs for forums and Discord.
 */
public class SignaturePanel extends Dialog<Void> {

    private static final Logger log = LoggerFactory.getLogger(SignaturePanel.class);

    public SignaturePanel(Window owner, String serverUrl, String username) {
        initOwner(owner);
        setTitle("Game Signature");
        setHeaderText("Your game signature for forums and Discord");

        VBox content = new VBox(12);
        content.setPadding(new Insets(15));
        content.setAlignment(Pos.CENTER);

        // For a serverUrl S and username ann this gives S + "/api/signature/ann.png", and every
        // format below embeds that same string.
        String signatureUrl = serverUrl + "/api/signature/" + username + ".png";

        // Preview
        ImageView preview = new ImageView();
        // With preserveRatio set, the image is scaled to fit inside a 468 by 60 box without
        // distortion, so a relatively taller image ends up narrower than 468.
        preview.setFitWidth(468);
        preview.setFitHeight(60);
        preview.setPreserveRatio(true);
        preview.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.5), 10, 0, 0, 2);");

        try {
            // The true flag loads the image in the background, so the dialog opens without waiting
            // on the network; a failure during that load is recorded on the Image rather than
            // thrown, so the catch only sees errors raised while creating it.
            preview.setImage(new Image(signatureUrl, true));
        } catch (Exception e) {
            log.warn("Failed to load signature preview: {}", e.getMessage());
        }

        content.getChildren().add(preview);
        content.getChildren().add(new Separator());

        // URL fields with copy buttons
        VBox formats = new VBox(8);
        String directUrl = signatureUrl;
        String bbcode = "[img]" + signatureUrl + "[/img]";
        String markdown = "![PGN Signature](" + signatureUrl + ")";
        String html = "<img src=\"" + signatureUrl + "\" alt=\"PGN Signature\" />";

        formats.getChildren().addAll(
                createCopyRow("Direct URL:", directUrl),
                createCopyRow("BBCode (forums):", bbcode),
                createCopyRow("Markdown (Discord):", markdown),
                createCopyRow("HTML:", html)
        );

        content.getChildren().add(formats);

        // Info text
        Label note = new Label("This image updates automatically when your stats change.");
        note.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px; -fx-font-style: italic;");
        content.getChildren().add(note);

        getDialogPane().setContent(content);
        getDialogPane().setStyle("-fx-background-color: #1a2332;");
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    }

    private HBox createCopyRow(String label, String value) {
        HBox row = new HBox(8);
        row.setAlignment(Pos.CENTER_LEFT);

        Label lbl = new Label(label);
        lbl.setStyle("-fx-text-fill: #95a5a6; -fx-font-size: 11px;");
        // The fixed minimum width keeps the four text fields lined up whatever the label length.
        lbl.setMinWidth(130);

        TextField field = new TextField(value);
        // Read-only, so the text can still be selected by hand but not changed; the Copy button
        // copies the captured value, not the field's current text.
        field.setEditable(false);
        field.setStyle("-fx-background-color: #1e2d3d; -fx-text-fill: #ecf0f1; -fx-font-size: 11px;");
        field.setPrefWidth(350);

        Button copyBtn = new Button("Copy");
        copyBtn.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; -fx-font-size: 10px;");
        copyBtn.setOnAction(e -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent cc = new ClipboardContent();
            cc.putString(value);
            clipboard.setContent(cc);
            copyBtn.setText("Copied!");
            // The label is reset after 1.5 seconds on a separate thread so the FX thread is not
            // blocked, and the reset goes back through Platform.runLater because controls may only
            // be changed on that thread. Several quick clicks start several threads, each
            // resetting the text once.
            new Thread(() -> {
                try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
                Platform.runLater(() -> copyBtn.setText("Copy"));
            }).start();
        });

        row.getChildren().addAll(lbl, field, copyBtn);
        return row;
    }
}
