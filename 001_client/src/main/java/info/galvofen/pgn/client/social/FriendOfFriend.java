/*
 * Holds one person reached through a mutual friend, read from JSON by Jackson with unknown fields
 * ignored and given accessors by Lombok; isPlayingGame needs both a game name and PLAYING_GAME
 * presence.
 */
package info.galvofen.pgn.client.social;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendOfFriend {
    private String userId;
    private String username;
    private String mutualFriendUsername; // "You and X both know them"
    private String currentGame;
    private String currentRoomId;
    private String currentRoomTitle;
    private UserPresence presence;

    public boolean isPlayingGame() {
        return currentGame != null && presence == UserPresence.PLAYING_GAME;
    }
}
