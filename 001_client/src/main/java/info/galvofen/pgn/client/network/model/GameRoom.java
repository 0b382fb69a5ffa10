package info.galvofen.pgn.client.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * A game room as sent by REST and STOMP, and as sent to /app/lobby/create. Status is WAITING,
 * IN_GAME or FINISHED; password is null for a public room; ladderName is the ladder a rated room
 * is played on, else null.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GameRoom {
    private String id;
    private String title;
    private String description;
    private String hostUsername;
    private String gameType;
    private int maxPlayers;
    private List<RoomPlayer> players;
    private List<RoomPlayer> spectators;
    private String status;
    private boolean rated;
    private boolean spectatorAllowed;
    private String password;
    private String patchName;
    private String modName;
    private String ladderName;
}
