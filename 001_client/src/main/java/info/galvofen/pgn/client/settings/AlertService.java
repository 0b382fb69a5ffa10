package info.galvofen.pgn.client.settings;

import javafx.application.Platform;
import javafx.stage.Stage;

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

    public AlertService(AlertSettings alertSettings) {
        this.alertSettings = alertSettings;
    }

    public void setPrimaryStage(Stage stage) {
        this.primaryStage = stage;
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
        // Only logged; no sound is played yet
        log.debug("Sound alert: {}", event);
    }

    private void showPopup(String event) {
        // Only logged; no popup is shown yet
        log.debug("Popup alert: {}", event);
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
