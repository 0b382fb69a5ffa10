package info.galvofen.pgn.client.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A player or spectator in a room, as the server sends it.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoomPlayer {
    private String username;
    private int rating;
    private boolean ready;
}
