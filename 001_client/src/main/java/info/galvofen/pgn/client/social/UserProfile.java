package info.galvofen.pgn.client.social;

import lombok.Data;

/**
 * Cached user profile.
 */
@Data
public class UserProfile {
    private String userId;
    private String username;
    private String email;
    private UserTier tier;
    private UserPresence presence;
    private boolean stealthMode;
    private String currentGameRoom;
    private String currentGame;
    private String customStatusMessage;

    /**
     * Returns the display name with appropriate tier visual treatment.
     */
    public String getDisplayName() {
        // Stealth is checked before tier, so tier is read only when stealth is off and must be
        // non-null then. Example: a PRO user "u1" shows as "★★ u1", and as "u1" in stealth.
        if (stealthMode) return username;
        if (tier.isPremium()) return tier.getBadge() + " " + username;
        return username;
    }

    /**
     * Returns the color to display the user's name in (stealth-aware).
     */
    public String getDisplayColor() {
        // Stealth users show FREE's color, so their name looks the same as a free user's.
        if (stealthMode) return UserTier.FREE.getColor(); // Stealth: hide tier color
        return tier.getColor();
    }

    /**
     * Returns the tier that should be visible to other users.
     * In stealth mode, always returns FREE regardless of actual tier.
     */
    public UserTier getVisibleTier() {
        return stealthMode ? UserTier.FREE : tier;
    }

    public boolean isVisiblyPremium() {
        // Agrees with getVisibleTier: true only when the visible tier is not FREE.
        return !stealthMode && tier.isPremium();
    }
}
