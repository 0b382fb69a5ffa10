/*
 * Measures round-trip time to the other players in one room over a shared STOMP ping topic. start
 * subscribes to the topic and schedules a PING every 5 s. A PONG addressed to this user turns the
 * echoed timestamp into that player's RTT in playerPings, and the same subscription answers other
 * players' PINGs. Results reach the listener on the FX thread as immutable snapshots. stop cancels
 * the timer and clears the map.
 */
package info.galvofen.pgn.client.network;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-room ping service — sends PING every 5s, listens for PONG responses
 * and answers other players' PINGs.
 */
public class PingService {

    private static final Logger log = LoggerFactory.getLogger(PingService.class);
    private static final int PING_INTERVAL_MS = 5000;

    private final StompService stompService;
    private final String username;
    private final String roomId;
    /**
     * Written from the message callback and read through getPing, which may run on different
     * threads.
     */
    private final Map<String, Long> playerPings = new ConcurrentHashMap<>();
    private Timer pingTimer;
    private Consumer<Map<String, Long>> pingUpdateListener;

    public PingService(StompService stompService, String username, String roomId) {
        this.stompService = stompService;
        this.username = username;
        this.roomId = roomId;
    }

    /** Start sending pings to the room. */
    public void start() {
        // Subscribe to PING and PONG messages
        stompService.subscribe("/topic/room/" + roomId + "/ping", Map.class, response -> {
            String sender = (String) response.get("sender");
            // The timestamp is the PING sender's own send time echoed back unchanged, so the RTT
            // uses only this client's clock.
            Long timestamp = (Long) response.get("timestamp");
            String type = (String) response.get("type");

            if ("PONG".equals(type) && username.equals(response.get("target"))) {
                // A PING sent at 1000 ms whose PONG arrives at 1085 ms records 85 for the
                // responder. Each new PONG replaces that player's earlier value.
                long rtt = System.currentTimeMillis() - timestamp;
                playerPings.put(sender, rtt);
                if (pingUpdateListener != null) {
                    // Map.copyOf gives the listener an unmodifiable snapshot that later PONGs do
                    // not change.
                    Platform.runLater(() -> pingUpdateListener.accept(Map.copyOf(playerPings)));
                }
            } else if ("PING".equals(type) && !username.equals(sender)) {
                // Auto-respond with PONG
                stompService.send("/app/room/" + roomId + "/ping",
                    Map.of("sender", username, "target", sender, "timestamp", timestamp, "type", "PONG"));
            }
        });

        // Start periodic ping
        pingTimer = new Timer("pgn-ping-" + roomId, true);
        pingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() {
                if (stompService.isConnected()) {
                    stompService.send("/app/room/" + roomId + "/ping",
                        Map.of("sender", username, "timestamp", System.currentTimeMillis(), "type", "PING"));
                }
            }
        }, 1000, PING_INTERVAL_MS);

        log.info("Ping service started for room {}", roomId);
    }

    /** Stop sending pings and clean up. */
    public void stop() {
        // The null check lets stop run before start or a second time without effect.
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
        playerPings.clear();
        log.info("Ping service stopped for room {}", roomId);
    }

    public void setOnPingUpdate(Consumer<Map<String, Long>> listener) {
        this.pingUpdateListener = listener;
    }

    public long getPing(String player) {
        // -1 means no PONG has come from that player yet, which getPingIcon shows as not measured.
        return playerPings.getOrDefault(player, -1L);
    }

    /** Get ping icon based on thresholds. */
    public String getPingIcon(long pingMs) {
        // For example, 85 ms gives green, 150 ms yellow, 300 ms orange, and 350 ms or more red.
        if (pingMs < 0) return "⚪"; // Not yet measured
        if (pingMs < 50) return "🟢"; // Excellent
        if (pingMs < 100) return "🟢"; // Very good
        if (pingMs < 200) return "🟡"; // Good
        if (pingMs < 350) return "🟠"; // Medium
        return "🔴"; // High
    }
}
