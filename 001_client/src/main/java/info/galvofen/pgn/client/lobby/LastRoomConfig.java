package info.galvofen.pgn.client.lobby;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last values of the Create Room dialog, stored in ~/.pgn/last-room.json. gameType is the game
 * slug; the password is not remembered.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class LastRoomConfig {

    private static final Logger log = LoggerFactory.getLogger(LastRoomConfig.class);
    private static final Path CONFIG_FILE = Path.of(System.getProperty("user.home"), ".pgn", "last-room.json");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String title;
    private String description;
    private String gameType;
    private String patchName;
    private String modName;
    private int maxPlayers;
    private boolean rated;
    private boolean spectatorAllowed;

    /** Failures are only logged. */
    public void save() {
        try {
            Files.createDirectories(CONFIG_FILE.getParent());
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(CONFIG_FILE.toFile(), this);
        } catch (Exception e) {
            log.warn("Failed to save last room config: {}", e.getMessage());
        }
    }

    /** A missing or unreadable file gives empty defaults (maxPlayers 0 means "use the dialog's"). */
    public static LastRoomConfig load() {
        if (!Files.exists(CONFIG_FILE)) return new LastRoomConfig();
        try {
            return MAPPER.readValue(CONFIG_FILE.toFile(), LastRoomConfig.class);
        } catch (Exception e) {
            log.warn("Failed to load last room config: {}", e.getMessage());
            return new LastRoomConfig();
        }
    }
}
