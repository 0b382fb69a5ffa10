/*
 * Keeps launch options per game id and stores them as pretty-printed JSON under the user's home
 * directory. load reads the file, or returns an empty instance when the file is missing or can't
 * be read. getFor hands out a shared settings object for a game, creating defaults on first use,
 * and save writes the whole map back. getOptionsFor tells a UI which settings to offer for each
 * game; its keys match GameSettings field names.
 */
package info.galvofen.pgn.client.games.launcher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-game launch configuration stored in ~/.pgn/launch-settings.json
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GameLaunchSettings {

    private static final Logger log = LoggerFactory.getLogger(GameLaunchSettings.class);
    /**
     * Resolved once when the class loads, from the user.home property, to a .pgn directory with
     * the JSON file inside.
     */
    private static final Path SETTINGS_FILE = Path.of(System.getProperty("user.home"), ".pgn", "launch-settings.json");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Per-game settings keyed by gameId
    private Map<String, GameSettings> gameSettings = new HashMap<>();

    public GameSettings getFor(String gameId) {
        // computeIfAbsent stores the new default object in the map, so changes made to the
        // returned instance are written by the next save.
        return gameSettings.computeIfAbsent(gameId, k -> new GameSettings());
    }

    public void save() {
        try {
            Files.createDirectories(SETTINGS_FILE.getParent());
            // Jackson serializes this object through the Lombok getters. Static fields and getFor,
            // which takes a parameter, are not written, so the JSON holds only the gameSettings
            // map.
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(SETTINGS_FILE.toFile(), this);
        } catch (Exception e) {
            // Errors are only logged, so callers can't tell whether the write succeeded.
            log.warn("Failed to save launch settings: {}", e.getMessage());
        }
    }

    public static GameLaunchSettings load() {
        // A missing file is normal on first run, so defaults are returned without logging.
        if (!Files.exists(SETTINGS_FILE)) return new GameLaunchSettings();
        try {
            // Jackson builds the object with the no-arg constructor, so fields absent from the
            // file keep their initializer values, and unknown fields are ignored.
            return MAPPER.readValue(SETTINGS_FILE.toFile(), GameLaunchSettings.class);
        } catch (Exception e) {
            log.warn("Failed to load launch settings: {}", e.getMessage());
            // A corrupt file also yields defaults, and the next save overwrites it.
            return new GameLaunchSettings();
        }
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GameSettings {
        // Display
        private boolean windowedMode = false;
        /**
         * Defaults to true, so an unconfigured game gets 32-bit color unless it is switched off.
         */
        private boolean force32BitColor = true;
        private boolean forceDesktopResolution = false;
        private boolean disableHardwareAcceleration = false;
        private boolean lockCursor = false;
        private boolean hideTitleBar = false;

        // System
        private boolean runAsAdmin = false;
        private boolean disableDpiScaling = true;

        // Resolution override ("Desktop" = native)
        private String resolution = "Desktop"; // "Desktop", "800x600", "1024x768", "1280x720", "1920x1080"

        private boolean startSinglePlayer = false;
    }

    // ── Setting definitions per game (what options to show) ──

    public enum SettingType { CHECKBOX, DROPDOWN }

    /**
     * Checkbox options use the three-argument constructor and get an empty list. Only dropdowns
     * carry choices.
     */
    public record SettingOption(String key, String label, SettingType type, List<String> options) {
        public SettingOption(String key, String label, SettingType type) {
            this(key, label, type, List.of());
        }
    }

    public static List<SettingOption> getOptionsFor(String gameId) {
        // A switch on a String throws NullPointerException for a null gameId.
        return switch (gameId) {
            case "aoe2" -> List.of(
                    new SettingOption("force32BitColor", "Render in 32-bit color", SettingType.CHECKBOX),
                    new SettingOption("forceDesktopResolution", "Force desktop resolution", SettingType.CHECKBOX),
                    new SettingOption("windowedMode", "Start in windowed mode", SettingType.CHECKBOX),
                    new SettingOption("disableHardwareAcceleration", "Disable hardware acceleration", SettingType.CHECKBOX),
                    new SettingOption("lockCursor", "Lock cursor inside game window", SettingType.CHECKBOX),
                    new SettingOption("hideTitleBar", "Hide window title bar", SettingType.CHECKBOX),
                    new SettingOption("runAsAdmin", "Run as administrator", SettingType.CHECKBOX),
                    new SettingOption("disableDpiScaling", "Disable DPI scaling", SettingType.CHECKBOX),
                    new SettingOption("startSinglePlayer", "Start at single player menu", SettingType.CHECKBOX)
            );
            case "rt3" -> List.of(
                    new SettingOption("windowedMode", "Borderless windowed mode", SettingType.CHECKBOX),
                    new SettingOption("force32BitColor", "Force 32-bit color", SettingType.CHECKBOX),
                    new SettingOption("resolution", "Force resolution", SettingType.DROPDOWN, List.of("Desktop", "800x600", "1024x768", "1280x720", "1920x1080"))
            );
            case "hoi4" -> List.of(
                    new SettingOption("windowedMode", "Start in windowed mode", SettingType.CHECKBOX)
            );
            // Unknown game ids get no options, so no settings are offered for them.
            default -> List.of();
        };
    }
}
