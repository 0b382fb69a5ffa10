/*
 * Defines the four membership tiers with their name color, star badge and label, and derives
 * feature access and list limits from the tier alone. FREE has an empty badge and no premium
 * features, and PLUS and PRO unlock the same features. Only ELITE can use stealth and join full
 * rooms.
 */
package info.galvofen.pgn.client.social;

/**
 * User membership tiers.
 */
public enum UserTier {
    FREE("#ecf0f1", "", "Free"),
    PLUS("#5dade2", "★", "Plus"),
    PRO("#f39c12", "★★", "Pro"),
    ELITE("#9b59b6", "★★★", "Elite");

    private final String color;
    private final String badge;
    private final String label;

    UserTier(String color, String badge, String label) {
        this.color = color;
        this.badge = badge;
        this.label = label;
    }

    public String getColor() { return color; }
    public String getBadge() { return badge; }
    public String getLabel() { return label; }
    public boolean isPremium() { return this != FREE; }
    public boolean canStealth() { return this == ELITE; }
    public boolean canBoldChat() { return this != FREE; }
    public boolean canCustomAvatar() { return this != FREE; }
    public boolean canUseHistory() { return this != FREE; }
    public boolean canJoinFullRoom() { return this == ELITE; }

    public int maxFriends() {
        // These switch expressions have no default, so adding a tier fails to compile until every
        // limit method handles it. Limits rise with the tier; for friends they run 40, 150, 300
        // and 500.
        return switch (this) {
            case FREE -> 40;
            case PLUS -> 150;
            case PRO -> 300;
            case ELITE -> 500;
        };
    }

    public int maxWatchList() {
        return switch (this) {
            case FREE -> 10;
            case PLUS -> 50;
            case PRO -> 100;
            case ELITE -> 200;
        };
    }

    public int maxIgnoreList() {
        return switch (this) {
            case FREE -> 20;
            case PLUS -> 50;
            case PRO -> 100;
            case ELITE -> 200;
        };
    }
}
