package info.galvofen.pgn.client.ui;

import javafx.scene.paint.Color;

/**
 * Tier-based username colors.
 */
public class TierColors {

    /**
     * Get the JavaFX Color for a tier name.
     * Returns white for FREE, tier-specific color for paid tiers, and appropriate colors for mods/admins.
     */
    public static Color getColor(String tierName) {
        // Null and unknown tiers fall back to the same color as FREE. Matching ignores case
        // through toUpperCase.
        if (tierName == null) return Color.web("#ecf0f1");

        // Keep these cases in step with getCssColor; the two switches hold the same tier-to-color
        // table.
        return switch (tierName.toUpperCase()) {
            case "FREE", "CHICKEN" -> Color.web("#ecf0f1");       // White
            case "NOOB", "ROOK" -> Color.web("#2ecc71");            // Green
            case "ZOMBIE" -> Color.web("#00bcd4");                    // Cyan
            case "VAMPIRE" -> Color.web("#9b59b6");                   // Purple
            case "MAZE" -> Color.web("#3498db");                      // Blue (moderator)
            case "HAMMER" -> Color.web("#dc143c");                    // Crimson (admin)
            case "SAURON" -> Color.web("#ff8c00");                    // Orange (god)
            default -> Color.web("#ecf0f1");
        };
    }

    /**
     * Get the CSS hex color for use in inline styles.
     */
    public static String getCssColor(String tierName) {
        if (tierName == null) return "#ecf0f1";

        // Must mirror the table in getColor so inline CSS and JavaFX colors agree.
        return switch (tierName.toUpperCase()) {
            case "FREE", "CHICKEN" -> "#ecf0f1";       // White
            case "NOOB", "ROOK" -> "#2ecc71";            // Green
            case "ZOMBIE" -> "#00bcd4";                    // Cyan
            case "VAMPIRE" -> "#9b59b6";                   // Purple
            case "MAZE" -> "#3498db";                      // Blue (moderator)
            case "HAMMER" -> "#dc143c";                    // Crimson (admin)
            case "SAURON" -> "#ff8c00";                    // Orange (god)
            default -> "#ecf0f1";
        };
    }

    /**
     * Get tier label suffix for mods/admins (e.g., " [MOD]").
     * Returns empty string for regular players.
     */
    public static String getTierLabel(String tierName) {
        // The leading space lets the label be appended directly to a name, e.g. "name" + " [MOD]"
        // gives "name [MOD]".
        if (tierName == null) return "";
        return switch (tierName.toUpperCase()) {
            case "MAZE" -> " [MOD]";
            case "HAMMER" -> " [ADMIN]";
            case "SAURON" -> " [GOD]";
            default -> "";
        };
    }
}
