package info.galvofen.pgn.client.settings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * Alert and notification settings.
 *
 * <p>Stored in {@code ~/.pgn/alerts.json}.</p>
 */
@Data
@Slf4j
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertSettings {

    /**
     * Resolved once, from the user.home property, when the class loads.
     */
    private static final Path ALERTS_FILE = Path.of(System.getProperty("user.home"), ".pgn", "alerts.json");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Per-event alert configuration. */
    private Map<String, AlertConfig> eventAlerts = new LinkedHashMap<>();

    /** Per-status alert configuration. */
    private Map<String, AlertConfig> statusAlerts = new LinkedHashMap<>();

    /**
     * Loads alert settings from disk; if missing, creates and saves defaults. An unreadable file is
     * left as it is and the defaults are only used.
     */
    public static AlertSettings load() {
        if (Files.exists(ALERTS_FILE)) {
            try {
                AlertSettings settings = MAPPER.readValue(ALERTS_FILE.toFile(), AlertSettings.class);
                log.info("Alert settings loaded");
                return settings;
            } catch (IOException e) {
                log.warn("Failed to load alert settings: {}", e.getMessage());
                return createDefaults();
            }
        }
        AlertSettings settings = createDefaults();
        // A failed save is only logged; the returned settings still work in memory.
        settings.save();
        return settings;
    }

    /**
     * Saves current alert settings to disk.
     */
    public void save() {
        try {
            // Creates the .pgn directory on first save. It does nothing if the directory already
            // exists.
            Files.createDirectories(ALERTS_FILE.getParent());
            // Writes the whole object, pretty-printed; the static path and mapper are not
            // serialized.
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(ALERTS_FILE.toFile(), this);
        } catch (IOException e) {
            log.warn("Failed to save alert settings: {}", e.getMessage());
        }
    }

    /**
     * Returns the alert config for a given event type.
     *
     * @param event the alert event name (e.g. "Friend Online", "Instant Message")
     * @return the alert configuration, or all-false defaults if not configured
     */
    public AlertConfig getEventAlert(String event) {
        // The fallback is a fresh object that is never put into the map, so changing it does not
        // persist.
        return eventAlerts.getOrDefault(event, new AlertConfig());
    }

    /**
     * Returns the alert config for a given status.
     */
    public AlertConfig getStatusAlert(String status) {
        return statusAlerts.getOrDefault(status, new AlertConfig());
    }

    private static AlertSettings createDefaults() {
        // Keys must match the exact strings passed to fireEvent and fireStatus. LinkedHashMap
        // keeps this insertion order in the saved JSON.
        AlertSettings s = new AlertSettings();
        // Event alerts
        s.eventAlerts.put("Friend Online", new AlertConfig(true, true, false));
        // Arguments are in the order sound, popup, flash.
        s.eventAlerts.put("Instant Message", new AlertConfig(true, true, true));
        s.eventAlerts.put("Nudge", new AlertConfig(true, false, true));
        s.eventAlerts.put("Minimize-to-tray", new AlertConfig(false, false, false));
        s.eventAlerts.put("Chat Message", new AlertConfig(false, false, false));
        s.eventAlerts.put("Tech Notice", new AlertConfig(true, true, false));
        s.eventAlerts.put("Full Game", new AlertConfig(true, false, false));
        s.eventAlerts.put("Player Enters", new AlertConfig(true, false, false));
        s.eventAlerts.put("Game Starting", new AlertConfig(true, true, true));
        s.eventAlerts.put("Room Chat Message", new AlertConfig(false, false, false));
        s.eventAlerts.put("Now Host of Room", new AlertConfig(true, true, false));
        // Status alerts
        s.statusAlerts.put("Online", new AlertConfig(false, false, false));
        s.statusAlerts.put("Busy", new AlertConfig(false, false, false));
        s.statusAlerts.put("Playing Game", new AlertConfig(false, false, false));
        s.statusAlerts.put("Do Not Disturb", new AlertConfig(false, false, false));
        s.statusAlerts.put("Be Right Back", new AlertConfig(false, false, false));
        s.statusAlerts.put("Away", new AlertConfig(false, false, false));
        s.statusAlerts.put("Offline", new AlertConfig(false, false, false));
        return s;
    }

    /**
     * Per-event/status alert configuration.
     *
     * <p>Each alert type has individual sound, popup, and flash toggles.</p>
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AlertConfig {
        /** Whether to play a sound when this alert fires. */
        private boolean sound;
        /** Whether to show a popup notification. */
        private boolean popup;
        /** Whether to flash the taskbar. */
        private boolean flash;

        /**
         * Jackson needs this no-arg constructor to deserialize, and it is also the all-false
         * fallback used by the getters.
         */
        public AlertConfig() {
            this.sound = false;
            this.popup = false;
            this.flash = false;
        }

        public AlertConfig(boolean sound, boolean popup, boolean flash) {
            this.sound = sound;
            this.popup = popup;
            this.flash = flash;
        }
    }
}
