package info.galvofen.pgn.client.lobby;

import info.galvofen.pgn.client.network.StompService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moderator actions on a room, sent over STOMP; the server decides whether the user may do them.
 */
public class ModerationService {

    private static final Logger log = LoggerFactory.getLogger(ModerationService.class);

    private final StompService stompService;

    public ModerationService(StompService stompService) {
        this.stompService = stompService;
    }

    /** Shown in the room's chat as a SYSTEM line. */
    public void sendSystemMessage(String roomId, String text) {
        stompService.send("/app/room/" + roomId + "/system", Map.of("content", text));
        log.info("System message sent to room {}", roomId);
    }

    /** Ends the room for everyone in it. */
    public void closeRoom(String roomId) {
        stompService.send("/app/room/" + roomId + "/close", Map.of());
        log.info("Close requested for room {}", roomId);
    }
}
