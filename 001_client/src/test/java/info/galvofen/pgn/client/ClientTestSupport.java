package info.galvofen.pgn.client;

import static org.junit.jupiter.api.Assertions.fail;

import info.galvofen.pgn.client.app.PgnClientApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs the client's own classes as the program joins them: the JavaFX toolkit, a home folder of the
 * test run's own (user.home is set by the build) whose config.json points at the server stand-in
 * that the isolation wrapper started, and helpers to act on windows as a user would.
 */
public abstract class ClientTestSupport {

    protected static final String SERVER = "http://localhost:7021";
    protected static final Path PGN_DIR = Path.of(System.getProperty("user.home"), ".pgn");

    static {
        try {
            // A fresh home for every test run
            if (Files.exists(PGN_DIR)) {
                try (var paths = Files.walk(PGN_DIR)) {
                    paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            Files.createDirectories(PGN_DIR);
            Files.writeString(PGN_DIR.resolve("config.json"), """
                    {"environment":"LOCAL","serverUrl":"%s","wsUrl":"ws://localhost:7021/ws","authIssuer":"%s"}
                    """.formatted(SERVER, SERVER));
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test class started the toolkit
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        Platform.setImplicitExit(false);
    }

    /** Runs on the FX thread and waits for the result. */
    protected static <T> T fx(Callable<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        if (Platform.isFxApplicationThread()) {
            try {
                return action.call();
            } catch (Exception e) {
                throw new AssertionError("FX action failed", e);
            }
        }
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("FX action failed", e);
        }
    }

    protected static void fxRun(Runnable action) {
        fx(() -> { action.run(); return null; });
    }

    /** Queues an action that may open a modal dialog, without waiting for it. */
    protected static void later(Runnable action) {
        Platform.runLater(action);
    }

    /** Polls the condition on the FX thread until it holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        waitFor(what, () -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    /** Polls the supplier on the FX thread until it gives a non-null value. */
    protected static <T> T waitFor(String what, Supplier<T> supplier) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            T value = fx(supplier::get);
            if (value != null) return value;
            try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return fail("Timed out waiting for " + what);
    }

    /** Starts the client as PgnClientLauncher does: init() and then start() on a new stage. */
    protected static Stage startClient() {
        PgnClientApplication app = new PgnClientApplication();
        app.init();
        return fx(() -> {
            Stage stage = new Stage();
            app.start(stage);
            return stage;
        });
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Node> T node(Window window, String id) {
        return (T) fx(() -> window.getScene().lookup(id));
    }

    protected static void type(Window window, String id, String text) {
        fxRun(() -> ((TextField) window.getScene().lookup(id)).setText(text));
    }

    /** Fires a button later, since its action may block in showAndWait. */
    protected static void click(Window window, String id) {
        later(() -> ((ButtonBase) window.getScene().lookup(id)).fire());
    }

    /** Fills the login form and waits for the lobby of the given name. */
    protected static void login(Stage stage, String loginId, String password, String name) {
        waitUntil("login enabled", () -> !((Button) stage.getScene().lookup("#loginButton")).isDisabled());
        type(stage, "#emailField", loginId);
        fxRun(() -> ((PasswordField) stage.getScene().lookup("#passwordField")).setText(password));
        click(stage, "#loginButton");
        waitUntil("lobby of " + name, () -> stage.getTitle().endsWith("Lobby - " + name));
    }

    /** The first showing dialog whose text contains the given words. */
    protected static DialogPane dialog(String text) {
        return waitFor("dialog with \"" + text + "\"", () -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene() != null
                        && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .filter(p -> String.valueOf(p.getHeaderText()).contains(text)
                        || String.valueOf(p.getContentText()).contains(text)
                        || String.valueOf(((Stage) p.getScene().getWindow()).getTitle()).contains(text))
                .findFirst().orElse(null));
    }

    /** Presses the dialog's button with the given text. */
    protected static void press(DialogPane pane, String buttonText) {
        Optional<ButtonType> type = fx(() -> pane.getButtonTypes().stream()
                .filter(b -> b.getText().equals(buttonText)).findFirst());
        later(() -> ((Button) pane.lookupButton(type.orElseThrow())).fire());
    }
}
