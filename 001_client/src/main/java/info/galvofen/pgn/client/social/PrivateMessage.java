package info.galvofen.pgn.client.social;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A private chat message; offline marks one queued while the receiver was offline.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrivateMessage {
    private String fromUserId;
    private String fromUsername;
    private String content;
    private boolean offline;
}
