package info.galvofen.pgn.client.social;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;

import lombok.Data;

/**
 * Represents a friend in the user's friend list with presence and metadata.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendEntry {

    /** Unique friend user ID. */
    private String friendId;

    /** Friend's username. */
    private String username;

    /** User-defined alias/nickname for the friend (null or blank if none). */
    private String alias;

    /** Group this friend belongs to. */
    private String groupName;

    /** Friend's current presence state. */
    private UserPresence presence;

    /** Friend's subscription tier. */
    private UserTier tier;

    /** Whether friend has stealth mode active (tier shown as FREE to others). */
    private boolean stealthMode;

    /** Friend's current game, if playing. */
    private String currentGame;

    /** Friend's current room ID, if in a room. */
    private String currentRoomId;

    /** Friend's current room title, if in a room. */
    private String currentRoomTitle;

    /** Friend's status message. */
    private String statusMessage;

    /** Friend's avatar URL. */
    private String avatarUrl;

    /** Timestamp when the friendship was established. */
    private Instant friendSince;

    /**
     * Returns the display name (alias if set, otherwise username).
     */
    public String getDisplayName() {
        // A whitespace-only alias counts as unset and falls back to username, which may itself be
        // null.
        return alias != null && !alias.isBlank() ? alias : username;
    }

    /**
     * Returns the display color based on tier or stealth mode.
     */
    public String getDisplayColor() {
        // Stealth mode overrides the tier: the friend gets the FREE color and no badge.
        if (stealthMode) {
            return UserTier.FREE.getColor();
        }
        // A null tier is shown the same as FREE.
        return tier != null ? tier.getColor() : UserTier.FREE.getColor();
    }

    /**
     * Returns the display badge based on tier or stealth mode.
     */
    public String getBadge() {
        if (stealthMode) {
            return "";
        }
        // A null tier gives an empty badge, the same as stealth mode.
        return tier != null ? tier.getBadge() : "";
    }

    /**
     * Returns whether this friend is online.
     */
    public boolean isOnline() {
        return presence != null && presence.isOnline();
    }

    /**
     * Returns whether this friend is in a game.
     */
    public boolean isPlayingGame() {
        // Needs both PLAYING_GAME presence and a non-null currentGame; a null presence gives
        // false.
        return presence == UserPresence.PLAYING_GAME && currentGame != null;
    }
}
