package info.galvofen.pgn.client.games.health;

/**
 * Maps a {@link GameHealth.Status} to a coloured badge (emoji + tooltip text).
 */
public final class HealthBadge {

    private HealthBadge() {}

    /** Returns the badge glyph for the given status. */
    public static String emoji(GameHealth.Status status) {
        // The switch has no default, so a new Status constant will not compile until both switches
        // cover it. A null status throws NullPointerException.
        return switch (status) {
            case READY        -> "🟢";
            case NEEDS_SETUP  -> "🟡";
            case NOT_INSTALLED-> "🔴";
            case CHECKING     -> "⌛";
            case ERROR        -> "⚠";
        };
    }

    /** Returns tooltip text for the given health. */
    public static String tooltip(GameHealth h) {
        return switch (h.status()) {
            case READY        -> "Ready to play";
            case NEEDS_SETUP  -> "Setup required — click to fix";
            case NOT_INSTALLED-> "Not installed on this computer";
            case CHECKING     -> "Checking installation…";
            // Fallback for ERROR snapshots whose exception had no message.
            case ERROR        -> "Error: " + (h.message() != null ? h.message() : "unknown");
        };
    }
}
