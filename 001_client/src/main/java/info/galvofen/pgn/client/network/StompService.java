/*
 * Keeps one STOMP-over-WebSocket session to a single URL and reconnects it after transport errors.
 * connect() builds the client with a Jackson converter and heartbeats, then doConnect() opens the
 * session asynchronously, sending the bearer token and version/fingerprint headers. The session
 * handler stores the session and reports true to the connection listener on connect, and reports
 * false on a transport error before scheduling a retry on the shared scheduler. Retries use linear
 * backoff until the attempt limit, disconnect() or shutdown() stops them. subscribe() and send()
 * act only while the stored session reports itself connected.
 */
package info.galvofen.pgn.client.network;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import info.galvofen.pgn.client.app.ClientConfig;

import java.lang.reflect.Type;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

public class StompService {

    private static final Logger log = LoggerFactory.getLogger(StompService.class);
    /**
     * Base step of the linear backoff: attempt n waits 3 × n seconds, so ten attempts wait 3, 6, …
     * 30 seconds, 165 seconds in all.
     */
    private static final int RECONNECT_DELAY_SECONDS = 3;
    /**
     * Once this many scheduled attempts have run without a success, scheduleReconnect stops
     * retrying until connect() resets the counter.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 10;

    private final ClientConfig config;
    private final String wsUrl;
    /**
     * Used only in the scheduler thread's name.
     */
    private final String name;
    /**
     * Called on every doConnect, so each reconnect sends the token current at that moment; a null
     * result sends no Authorization header.
     */
    private final Supplier<String> tokenSupplier;
    private final ScheduledExecutorService reconnectScheduler;

    private WebSocketStompClient stompClient;
    /**
     * Volatile because the connection callback writes it and caller threads read it in subscribe,
     * send and disconnect.
     */
    private volatile StompSession session;
    private volatile boolean connected;
    private volatile boolean shutdownRequested;
    /**
     * Receives true on connect and false on transport errors and on giving up; disconnect() does
     * not call it.
     */
    private Consumer<Boolean> connectionListener;

    public StompService(ClientConfig config, Supplier<String> tokenSupplier) {
        this(config, config.getWsUrl(), "default", tokenSupplier);
    }

    public StompService(ClientConfig config, String wsUrl, String name,
                        Supplier<String> tokenSupplier) {
        this.config = config;
        this.wsUrl = wsUrl;
        this.name = name;
        this.tokenSupplier = tokenSupplier;
        // A single daemon thread runs reconnect attempts one at a time, and the heartbeats of every
        // connect, and does not keep the JVM alive. The name suffix tells instances apart in
        // thread dumps.
        this.reconnectScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            var t = new Thread(r, "pgn-ws-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public CompletableFuture<Void> connect() {
        // Cleared so that a service stopped by disconnect(), or out of reconnect attempts, can
        // connect again and reconnect by itself after a later drop.
        this.shutdownRequested = false;
        reconnectAttempts = 0;
        // A fresh client is built on each connect(); reconnects through doConnect reuse this one.
        stompClient = new WebSocketStompClient(new StandardWebSocketClient());
        stompClient.setTaskScheduler(new ConcurrentTaskScheduler(reconnectScheduler));
        // Offers 10000 ms send and receive heartbeat intervals in the CONNECT frame; the server's
        // reply settles the rates actually used.
        stompClient.setDefaultHeartbeat(new long[]{10000, 10000});

        // JavaTimeModule lets java.time fields in payloads convert to and from JSON, for both sent
        // and received frames.
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        MappingJackson2MessageConverter converter = new MappingJackson2MessageConverter();
        converter.setObjectMapper(mapper);
        stompClient.setMessageConverter(converter);
        return doConnect();
    }

    private CompletableFuture<Void> doConnect() {
        // Completes normally in afterConnected, or exceptionally on a transport error that arrives
        // before that.
        CompletableFuture<Void> future = new CompletableFuture<>();

        StompHeaders headers = new StompHeaders();
        String token = tokenSupplier.get();
        if (token != null) {
            headers.set("Authorization", "Bearer " + token);
        }

        // The version and fingerprint go both in the STOMP CONNECT frame and in the HTTP upgrade
        // request below, so the server can check them at either stage.
        headers.set("X-PGN-Version", FingerprintService.getVersion());
        headers.set("X-PGN-Fingerprint", FingerprintService.getFingerprint());

        WebSocketHttpHeaders httpHeaders = new WebSocketHttpHeaders();
        httpHeaders.set("X-PGN-Version", FingerprintService.getVersion());
        httpHeaders.set("X-PGN-Fingerprint", FingerprintService.getFingerprint());

        stompClient.connectAsync(wsUrl, httpHeaders, headers, new StompSessionHandlerAdapter() {
            @Override
            public void afterConnected(StompSession stompSession, StompHeaders connectedHeaders) {
                // The session is stored before the listener runs, so listener code can subscribe
                // right away.
                session = stompSession;
                connected = true;
                log.info("WebSocket connected to {}", wsUrl);
                notifyConnectionChange(true);
                future.complete(null);
            }

            @Override
            public void handleException(StompSession stompSession, StompCommand command,
                                        StompHeaders stompHeaders, byte[] payload, Throwable exception) {
                // Only logs: the connected flag, listener and reconnect are left untouched.
                log.error("STOMP error: {}", exception.getMessage());
            }

            @Override
            public void handleTransportError(StompSession stompSession, Throwable exception) {
                log.warn("WebSocket transport error: {}", exception.getMessage());
                // Cleared before notifying so the listener sees isConnected() false. A failure of
                // the very first connect also lands here, so it too is retried.
                connected = false;
                notifyConnectionChange(false);
                scheduleReconnect();
                if (!future.isDone()) {
                    future.completeExceptionally(exception);
                }
            }
        });

        return future;
    }

    public <T> StompSession.Subscription subscribe(String destination, Class<T> payloadType,
                                                     Consumer<T> handler) {
        // Returns null when not connected; unsubscribe accepts that null.
        if (session != null && session.isConnected()) {
            return session.subscribe(destination, new StompFrameHandler() {
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    return payloadType;
                }

                @Override
                @SuppressWarnings("unchecked")
                public void handleFrame(StompHeaders headers, Object payload) {
                    // The converter has already built the payload as payloadType, as requested by
                    // getPayloadType.
                    handler.accept((T) payload);
                }
            });
        }
        log.warn("Cannot subscribe to {} - not connected", destination);
        return null;
    }

    /**
     * Ends a subscription made by subscribe. Over a dropped connection it has ended already, and
     * unsubscribing there would throw, so nothing is sent then.
     */
    public void unsubscribe(StompSession.Subscription subscription) {
        if (subscription != null && connected) {
            subscription.unsubscribe();
        }
    }

    public void send(String destination, Object payload) {
        if (session != null && session.isConnected()) {
            session.send(destination, payload);
        } else {
            log.warn("Cannot send to {} - not connected", destination);
        }
    }

    public void setConnectionListener(Consumer<Boolean> listener) {
        this.connectionListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        // Set first so a transport error caused by closing does not schedule a reconnect, and any
        // attempt already scheduled returns early.
        shutdownRequested = true;
        if (session != null && session.isConnected()) {
            try {
                session.disconnect();
            } catch (Exception e) {
                // The server may close the socket on DISCONNECT while the frame is still being sent
                log.debug("Disconnect of {} ended early: {}", wsUrl, e.getMessage());
            }
        }
        connected = false;
        log.info("WebSocket disconnected");
    }

    public void shutdown() {
        disconnect();
        // Cancels pending reconnect tasks and interrupts a running one; heartbeats stop too, since
        // they share this executor.
        reconnectScheduler.shutdownNow();
        if (stompClient != null) {
            stompClient.stop();
        }
    }

    /**
     * Counts attempts scheduled since the last success or connect().
     */
    private int reconnectAttempts = 0;

    private void scheduleReconnect() {
        if (shutdownRequested) {
            return;
        }
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            log.warn("Max reconnect attempts ({}) reached, stopping", MAX_RECONNECT_ATTEMPTS);
            notifyConnectionChange(false);
            return;
        }
        reconnectAttempts++;
        // Linear backoff, capped at 30 seconds
        int delay = Math.min(RECONNECT_DELAY_SECONDS * reconnectAttempts, 30);
        reconnectScheduler.schedule(() -> {
            if (shutdownRequested) {
                return;
            }
            log.info("Attempting WebSocket reconnect ({}/{})...", reconnectAttempts, MAX_RECONNECT_ATTEMPTS);
            // The counter resets after a successful reconnect and on connect(). A failed attempt reports through
            // handleTransportError, which schedules the next one; the exceptionally branch only
            // logs.
            doConnect().thenRun(() -> reconnectAttempts = 0)
                    .exceptionally(ex -> {
                        log.warn("Reconnect failed: {}", ex.getMessage());
                        return null;
                    });
        }, delay, TimeUnit.SECONDS);
    }

    private void notifyConnectionChange(boolean isConnected) {
        if (connectionListener != null) {
            connectionListener.accept(isConnected);
        }
    }
}
