package info.galvofen.pgn.client.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Lobby or room chat line; type is CHAT, JOIN, LEAVE, SYSTEM, GAME_START or GAME_END.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatMessage {
    private String sender;
    private String content;
    private String type;
    private String roomId;
}
