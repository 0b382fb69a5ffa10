package info.galvofen.pgn.client.games.health;

import java.util.List;

/**
 * Snapshot of the installation + “playable now” status for a single game.
 *
 * Computed by {@link GameHealthChecker} and consumed by:
 *  • HealthBadge (status glyph and tooltip per game)
 *  • GameSetupDialog (renders the checklist + drives the fix flow)
 *
 * Status semantics:
 *   CHECKING       — check is in flight.
 *   READY          — install detected, base + patches all in place.
 *   NEEDS_SETUP    — install exists, but something is missing or broken.
 *   NOT_INSTALLED  — game not found on this computer.
 *   ERROR          — check itself failed. Message holds the details.
 */
public record GameHealth(
        String gameId,
        Status status,
        String installPath,        // null if NOT_INSTALLED
        List<CheckItem> checklist, // empty if NOT_INSTALLED or ERROR
        String message             // error message or summary for ERROR states
) {

    public enum Status {
        CHECKING,
        READY,
        NEEDS_SETUP,
        NOT_INSTALLED,
        ERROR
    }

    /** One row in the checklist, rendered on the GameSetupDialog. */
    public record CheckItem(
            String id,
            String label,
            boolean ok,
            String detail   // explanation of what is missing, or null when ok
    ) {}

    /**
     * Placeholder shown while a check runs. HealthState also uses it to seed a property the first
     * time a game id is seen.
     */
    public static GameHealth checking(String gameId) {
        return new GameHealth(gameId, Status.CHECKING, null, List.of(), null);
    }

    /**
     * Carries a fixed message even though the status is not ERROR.
     */
    public static GameHealth notInstalled(String gameId) {
        return new GameHealth(gameId, Status.NOT_INSTALLED, null, List.of(),
                "Game not found on this computer");
    }

    /**
     * msg may be null when the failing exception had no message. HealthBadge then shows "unknown".
     */
    public static GameHealth error(String gameId, String msg) {
        return new GameHealth(gameId, Status.ERROR, null, List.of(), msg);
    }
}
