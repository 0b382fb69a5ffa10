package info.galvofen.pgn.client.games.launcher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks cumulative playtime per game.
 * Persisted to ~/.pgn/playtime.json — survives restarts.
 *
 * Usage:
 *   tracker.startSession("rt3");
 *   // ... game runs ...
 *   tracker.endSession();
 */
public class PlaytimeTracker {

    private static final Logger log = LoggerFactory.getLogger(PlaytimeTracker.class);
    private static final Path PLAYTIME_FILE = Path.of(
            System.getProperty("user.home"), ".pgn", "playtime.json");

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Changed in place by endSession and written out whole by save().
     */
    private Map<String, PlaytimeRecord> records;
    /** Set when the file exists but could not be read; save() then leaves it as it is. */
    private boolean fileUnreadable;

    // Active session tracking
    private String activeGameId;
    private Instant sessionStart;

    public PlaytimeTracker() {
        // Needed to read and write the Instant lastPlayed field.
        mapper.registerModule(new JavaTimeModule());
        this.records = load();
    }

    /**
     * Start a gaming session. Call when the game process launches.
     */
    public void startSession(String gameId) {
        // Ending the previous session first credits unfinished time to the game it belongs to
        // before switching.
        endSession(); // End any previous session
        this.activeGameId = gameId;
        this.sessionStart = Instant.now();
        log.info("Playtime tracking started for: {}", gameId);
    }

    /**
     * End the current session and record the time.
     * Call when the game process exits.
     */
    public void endSession() {
        // Does nothing when no session is open, so it can be called more than once; the launcher
        // calls it on exit, on kill and on error.
        if (activeGameId == null || sessionStart == null) return;

        Duration sessionDuration = Duration.between(sessionStart, Instant.now());
        PlaytimeRecord record = records.computeIfAbsent(activeGameId, k -> new PlaytimeRecord());

        // toSeconds drops the fraction, so a 90.9 s session adds 90.
        record.setTotalSeconds(record.getTotalSeconds() + sessionDuration.toSeconds());
        record.setSessionCount(record.getSessionCount() + 1);
        record.setLastPlayed(Instant.now());

        // Update longest session
        if (record.getLongestSessionSeconds() < sessionDuration.toSeconds()) {
            record.setLongestSessionSeconds(sessionDuration.toSeconds());
        }

        save();

        log.info("Session ended for {}: {} (total: {})",
                activeGameId,
                formatDuration(sessionDuration),
                formatDuration(Duration.ofSeconds(record.getTotalSeconds())));

        activeGameId = null;
        sessionStart = null;
    }

    /**
     * Get the duration of the current active session (0 if no session active).
     */
    public Duration getCurrentSessionDuration() {
        if (sessionStart == null) return Duration.ZERO;
        return Duration.between(sessionStart, Instant.now());
    }

    /**
     * Get the playtime record for a game.
     */
    public PlaytimeRecord getRecord(String gameId) {
        // The default record is not stored, so changes to it are not persisted.
        return records.getOrDefault(gameId, new PlaytimeRecord());
    }

    /**
     * Get all playtime records.
     */
    public Map<String, PlaytimeRecord> getAllRecords() {
        // Snapshot of the map; the values are the same mutable record objects.
        return Map.copyOf(records);
    }

    /**
     * Get formatted total playtime for display.
     */
    public String getFormattedPlaytime(String gameId) {
        PlaytimeRecord record = getRecord(gameId);
        return formatDuration(Duration.ofSeconds(record.getTotalSeconds()));
    }

    /**
     * Check if a session is active.
     */
    public boolean isTracking() {
        // activeGameId and sessionStart are always set and cleared together.
        return activeGameId != null;
    }

    /**
     * Get the active game ID (null if no session).
     */
    public String getActiveGameId() {
        return activeGameId;
    }

    // ── Persistence ──

    private Map<String, PlaytimeRecord> load() {
        if (Files.exists(PLAYTIME_FILE)) {
            try {
                return mapper.readValue(PLAYTIME_FILE.toFile(),
                        new TypeReference<Map<String, PlaytimeRecord>>() {});
            } catch (IOException e) {
                log.warn("Failed to load playtime, the file is left as it is: {}", e.getMessage());
                fileUnreadable = true;
            }
        }
        return new HashMap<>();
    }

    private void save() {
        if (fileUnreadable) return;
        try {
            Files.createDirectories(PLAYTIME_FILE.getParent());
            mapper.writerWithDefaultPrettyPrinter().writeValue(PLAYTIME_FILE.toFile(), records);
        } catch (IOException e) {
            log.warn("Failed to save playtime: {}", e.getMessage());
        }
    }

    // ── Helpers ──

    static String formatDuration(Duration d) {
        // Seconds are dropped. 3725 s gives "1h 2m", and 59 s gives "0m".
        long hours = d.toHours();
        long minutes = d.toMinutesPart();
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }

    // ── Record ──

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PlaytimeRecord {
        private long totalSeconds;
        private int sessionCount;
        private long longestSessionSeconds;
        private Instant lastPlayed;

        public String getFormattedTotal() {
            return formatDuration(Duration.ofSeconds(totalSeconds));
        }
    }
}
