package info.galvofen.pgn.client.settings;

import info.galvofen.pgn.client.ui.SoundService;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.animation.PauseTransition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages audio, visual, and taskbar alerts based on user alert settings.
 *
 * <p>When an event fires, checks {@link AlertSettings} to determine which
 * alerts to trigger (sound, popup, flash).</p>
 */
public class AlertService {

    private static final Logger log = LoggerFactory.getLogger(AlertService.class);

    private final AlertSettings alertSettings;
    private Stage primaryStage;
    private SoundService soundService;

    public AlertService(AlertSettings alertSettings) {
        this.alertSettings = alertSettings;
    }

    public void setPrimaryStage(Stage stage) {
        this.primaryStage = stage;
    }

    /** The player of the event sounds; without one no sound is played. */
    public void setSoundService(SoundService soundService) {
        this.soundService = soundService;
    }

    /**
     * Fires alerts for an event type if configured.
     *
     * @param event the alert event name (e.g. "Friend Online", "Instant Message")
     */
    public void fireEvent(String event) {
        // Never null: an event with no configured entry gets an all-false config, so unknown names
        // fire nothing.
        AlertSettings.AlertConfig config = alertSettings.getEventAlert(event);
        if (config.isSound()) {
            playSound(event);
        }
        if (config.isPopup()) {
            showPopup(event);
        }
        if (config.isFlash()) {
            flashTaskbar();
        }
    }

    /**
     * Fires alerts for a user status change if configured.
     *
     * @param status the status name (e.g. "Online", "Away")
     */
    public void fireStatus(String status) {
        AlertSettings.AlertConfig config = alertSettings.getStatusAlert(status);
        if (config.isSound()) {
            playSound(status);
        }
        if (config.isPopup()) {
            showPopup(status);
        }
        if (config.isFlash()) {
            flashTaskbar();
        }
    }

    private void playSound(String event) {
        log.debug("Sound alert: {}", event);
        if (soundService == null) return;
        soundService.play(switch (event) {
            case "Instant Message" -> SoundService.Sound.MESSAGE;
            case "Friend Online" -> SoundService.Sound.ONLINE;
            case "Nudge" -> SoundService.Sound.NUDGE;
            case "Full Game" -> SoundService.Sound.GAME_FULL;
            case "Game Starting" -> SoundService.Sound.GAME_STARTING;
            default -> SoundService.Sound.ALERT;
        });
    }

    private void showPopup(String event) {
        log.debug("Popup alert: {}", event);
        if (primaryStage == null) return;
        // A small non-modal popup in the stage's top right corner that closes itself after 4 s.
        Platform.runLater(() -> {
            Label label = new Label(event);
            label.setStyle("-fx-background-color: #1e2d3d; -fx-text-fill: #ecf0f1; "
                    + "-fx-padding: 10 16; -fx-border-color: #3498db;");
            Popup popup = new Popup();
            popup.getContent().add(label);
            popup.setAutoHide(true);
            popup.show(primaryStage, primaryStage.getX() + primaryStage.getWidth() - 220,
                    primaryStage.getY() + 40);
            PauseTransition delay = new PauseTransition(Duration.seconds(4));
            delay.setOnFinished(e -> popup.hide());
            delay.play();
        });
    }

    private void flashTaskbar() {
        // Skipped until setPrimaryStage has been called, and also skipped while the window already
        // has focus.
        if (primaryStage != null && !primaryStage.isFocused()) {
            // Stage calls are queued onto the JavaFX application thread, so callers on other
            // threads never touch the window directly.
            Platform.runLater(() -> {
                primaryStage.toFront();
                primaryStage.requestFocus();
            });
        }
    }
}
