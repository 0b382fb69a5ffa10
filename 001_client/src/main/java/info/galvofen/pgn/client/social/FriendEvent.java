package info.galvofen.pgn.client.social;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A change pushed to /user/queue/friends; friend or request is set depending on type.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendEvent {
    private String type;
    private String userId;
    private FriendEntry friend;
    private FriendRequest request;
}
