package info.galvofen.pgn.client.social;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * An incoming friend request; id is what accept / decline send back.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendRequest {
    private String id;
    private String fromUserId;
    private String fromUsername;
    private String message;
}
