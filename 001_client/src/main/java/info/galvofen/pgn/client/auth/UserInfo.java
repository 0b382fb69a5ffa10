package info.galvofen.pgn.client.auth;

/**
 * Identity of the signed-in user: sub is the user id, the rest may be null.
 */
public record UserInfo(
        String sub,
        String email,
        String preferredUsername,
        String pgnUsername
) {
    /**
     * First non-blank of pgn username, preferred username and email, else "Guest". The result
     * can still be an email or a "Player_" name; LoginController then asks the profile.
     */
    public String displayName() {
        for (String name : new String[]{pgnUsername, preferredUsername, email}) {
            if (name != null && !name.isBlank()) {
                return name;
            }
        }
        return "Guest";
    }
}
