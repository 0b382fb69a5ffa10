/*
 * Holds the client's preferences in one mutable bean that Jackson reads from and writes to a JSON
 * file under the user's home directory. load() builds an instance from that file, or writes out
 * the defaults when no file exists; save() rewrites the whole file from the current field values.
 * The Lombok-made setters do not save, so callers must call save() after changing fields, while
 * the ignore-list helpers save by themselves when the list changes. I/O errors are logged and
 * swallowed, not thrown.
 */
package info.galvofen.pgn.client.settings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent user settings stored as JSON at {@code ~/.pgn/settings.json}.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown=true)
public class UserSettings {

    private static final Logger log = LoggerFactory.getLogger(UserSettings.class);
    /**
     * Resolved once when the class loads, so a home of /home/u gives /home/u/.pgn/settings.json
     * for the whole run.
     */
    private static final Path SETTINGS_FILE = Path.of(System.getProperty("user.home"), ".pgn", "settings.json");
    /**
     * One mapper serves both reading and writing; a configured ObjectMapper may be shared across
     * threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private boolean rememberEmail      = false;
    private boolean rememberPassword   = false;
    private boolean autoLogin          = false;
    private String  savedEmail         = "";
    private String  savedPassword      = "";

    private int     fontSize           = 12;
    private boolean showCustomFonts    = true;
    private boolean filterBadLanguage  = false;
    private boolean showEmoticons      = true;
    private boolean showTimestamps     = true;
    private boolean soundsEnabled      = true;
    private int     scrollBackChars    = 35_840;
    private String  chatFont           = "Segoe UI";
    private String  chatFontColor      = "#ecf0f1";

    private boolean autoStartWithWindows  = false;
    private String  language              = "en";
    private boolean showEnterExitInLobby  = true;
    private boolean showEnterExitInRoom   = true;
    private boolean groupModerators       = true;
    private boolean groupTeamMembers      = true;
    private boolean groupIgnoredPlayers   = true;
    private boolean groupStreamers        = true;
    private boolean autoReconnect         = true;

    private boolean useSameRoomSettings    = false;
    private boolean enableTaunts           = true;
    private String  chatFilterTabs         = "Show when on Team";
    private boolean showOfflineUsers       = false;

    private boolean autoAwayEnabled        = false;
    private int     autoAwayMinutes        = 5;

    private String  inGameStatus           = "Do Not Disturb";
    private boolean messengerAlwaysOnTop   = false;
    private boolean startMinimizedInTray   = false;
    private boolean minimizeToTrayOnClose  = true;
    private boolean messengerAutoReconnect = true;
    private boolean messengerShowCustomFonts = true;
    private boolean messengerShowTimestamps  = true;
    private boolean stealthMode            = false;

    private String  theme                  = "PGN Dark";

    private int     natPort                = 27_000;
    private boolean overrideProxyServer    = false;
    private String  proxyIp                = "";
    private int     proxyPort              = 9_000;
    private boolean forceProxy             = false;
    /**
     * Names are matched with exact, case-sensitive String.equals, so "Alpha" and "alpha" count as
     * different users.
     */
    private List<String> ignoredUsers      = new ArrayList<>();
    private String  preferredGamesRoot     = "";
    private boolean migrationPending       = false;

    /**
     * Never returns null and never throws IOException; every failure falls back to a fresh default
     * instance.
     */
    public static UserSettings load() {
        if (Files.exists(SETTINGS_FILE)) {
            try {
                // Keys missing from the file keep their field initializers above, and unknown keys
                // are skipped, so older or newer files still load.
                var s = MAPPER.readValue(SETTINGS_FILE.toFile(), UserSettings.class);
                log.info("Settings loaded from {}", SETTINGS_FILE);
                return s;
            } catch (IOException e) {
                log.warn("Failed to load settings, using defaults: {}", e.getMessage());
                // The unreadable file is left as it is, so a passing error loses no preference.
                return new UserSettings();
            }
        }
        var s = new UserSettings();
        // Reached only when the file is absent.
        s.save(); // persist defaults
        return s;
    }

    public void save() {
        try {
            // Creates the .pgn folder on first use and does nothing when it already exists;
            // without this step the first write would fail.
            Files.createDirectories(SETTINGS_FILE.getParent());
            // Replaces the file with every property Jackson finds through the getters, ignore list
            // included.
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(SETTINGS_FILE.toFile(), this);
            log.debug("Settings saved");
        } catch (IOException e) {
            log.warn("Failed to save settings: {}", e.getMessage());
        }
    }

    // --- Ignore list helpers ---

    public boolean isIgnored(String username) {
        // A linear scan of the list, so the cost grows with the number of ignored users.
        return ignoredUsers.contains(username);
    }

    public void addIgnored(String username) {
        // The check keeps the list free of duplicates; adding a name that is already there neither
        // changes the list nor writes the file.
        if (!ignoredUsers.contains(username)) {
            ignoredUsers.add(username);
            save();
        }
    }

    public void removeIgnored(String username) {
        // remove drops only the first match and returns false for an unknown name, which skips the
        // write.
        if (ignoredUsers.remove(username)) {
            save();
        }
    }
}
