package info.galvofen.pgn.client.games.health;

import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.launcher.GameRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observable per-game health state for the GUI.
 *
 * Holds a {@link ReadOnlyObjectProperty} per game ID so a status badge can
 * bind to it directly. Also offers {@link #refreshAll}, which fires
 * background checks for every game with a registered installation.
 */
public class HealthState {

    private static final Logger log = LoggerFactory.getLogger(HealthState.class);

    private final GameHealthChecker checker;
    private final GameRegistry registry;

    /**
     * Plain HashMap. Results are applied via Platform.runLater, but CHECKING updates run on the
     * caller's thread, so callers are expected to be on the FX thread.
     */
    private final Map<String, ReadOnlyObjectWrapper<GameHealth>> properties = new HashMap<>();

    public HealthState(GameRegistry registry) {
        this.registry = registry;
        this.checker = new GameHealthChecker(registry);
    }

    /** Returns a read-only observable for the given game's health. Creates a CHECKING entry lazily. */
    public ReadOnlyObjectProperty<GameHealth> healthProperty(String gameId) {
        // One wrapper is kept per id and never replaced, so a badge bound once keeps seeing later
        // results.
        return properties.computeIfAbsent(gameId,
                k -> new ReadOnlyObjectWrapper<>(GameHealth.checking(k))
        ).getReadOnlyProperty();
    }

    /** Fires an async check for every registered game. Updates UI on FX thread as results arrive. */
    public void refreshAll() {
        for (GameDefinition game : GameDefinition.all()) {
            // Only games with an installation already registered are checked. Others keep their
            // current value.
            if (registry.getInstallation(game.id()).isPresent()) {
                refresh(game.id());
            }
        }
    }

    /**
     * Triggers a health scan of the given games and returns a future that
     * completes once every check has finished. Updates UI properties on the
     * FX thread as each result lands. Unknown game ids are marked NOT_INSTALLED.
     */
    public CompletableFuture<java.util.List<GameHealth>> refreshAllAndNotify(java.util.List<String> gameIds) {
        log.info("Starting health scan for {} games: {}", gameIds.size(), gameIds);
        java.util.List<CompletableFuture<GameHealth>> futures = new java.util.ArrayList<>();
        for (String id : gameIds) {
            GameDefinition game = GameDefinition.getById(id);
            // Unknown ids get NOT_INSTALLED at once and add no future, so they are absent from the
            // returned list.
            if (game == null) {
                setStatus(id, GameHealth.notInstalled(id));
                continue;
            }
            // Early UI feedback: mark as CHECKING
            setStatus(id, GameHealth.checking(id));
            CompletableFuture<GameHealth> f = checker.checkAsync(game)
                    .thenApply(result -> {
                        // The property update is only posted here, so the returned future can
                        // complete before the UI shows the result.
                        Platform.runLater(() -> setStatus(id, result));
                        return result;
                    });
            futures.add(f);
        }
        // join does not block, because allOf completes only after every future. The list follows
        // gameIds order, and an empty id list yields an empty list at once.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> futures.stream()
                        .map(CompletableFuture::join)
                        .toList());
    }

    /** Refreshes health for a single game. */
    public void refresh(String gameId) {
        GameDefinition game = GameDefinition.getById(gameId);
        // Unknown ids are ignored here, unlike in refreshAllAndNotify.
        if (game == null) return;
        setStatus(gameId, GameHealth.checking(gameId));
        checker.checkAsync(game).thenAccept(result ->
                Platform.runLater(() -> setStatus(gameId, result))
        );
    }

    private void setStatus(String gameId, GameHealth health) {
        ReadOnlyObjectWrapper<GameHealth> prop = properties.computeIfAbsent(gameId,
                k -> new ReadOnlyObjectWrapper<>(GameHealth.checking(k)));
        prop.set(health);
        log.info("Health[{}] = {}", gameId, health.status());
    }
}
