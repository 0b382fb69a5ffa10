/*
 * Lists the presence states, each with a hex display color and a label. isOnline treats every
 * state except OFFLINE as online, so AWAY or DO_NOT_DISTURB still counts as online.
 */
package info.galvofen.pgn.client.social;

/**
 * User presence states.
 */
public enum UserPresence {
    ONLINE("#27ae60", "Online"),
    AWAY("#f39c12", "Away"),
    BUSY("#e67e22", "Busy"),
    PLAYING_GAME("#3498db", "Playing Game"),
    DO_NOT_DISTURB("#e74c3c", "Do Not Disturb"),
    BE_RIGHT_BACK("#f1c40f", "Be Right Back"),
    OFFLINE("#95a5a6", "Offline");

    private final String color;
    private final String label;

    UserPresence(String color, String label) {
        this.color = color;
        this.label = label;
    }

    public String getColor() { return color; }
    public String getLabel() { return label; }
    public boolean isOnline() { return this != OFFLINE; }
}
