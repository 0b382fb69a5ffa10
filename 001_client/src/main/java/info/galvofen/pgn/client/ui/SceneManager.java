/*
 * Switches the primary window between the login and lobby views and opens the game room in its own
 * window. Each view is loaded from FXML with a controller factory that hands the controller this
 * manager and the shared services. Every scene gets the dark theme stylesheet. At most one game
 * room stage is tracked: its close handlers run onRoomClosed once and clear the field. A logout
 * sets a flag that wasLoggedOut() reads and clears.
 */
package info.galvofen.pgn.client.ui;

import info.galvofen.pgn.client.app.PgnClientApplication;
import info.galvofen.pgn.client.auth.AuthService;
import info.galvofen.pgn.client.auth.LoginController;
import info.galvofen.pgn.client.games.health.HealthState;
import info.galvofen.pgn.client.games.launcher.GameRegistry;
import info.galvofen.pgn.client.lobby.GameRoomController;
import info.galvofen.pgn.client.lobby.LobbyController;
import info.galvofen.pgn.client.network.PgnApiClient;
import info.galvofen.pgn.client.network.StompService;
import info.galvofen.pgn.client.settings.UserSettings;

import java.io.IOException;
import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SceneManager {

    private static final Logger log = LoggerFactory.getLogger(SceneManager.class);

    private final Stage primaryStage;
    private final PgnApiClient apiClient;
    private final AuthService authService;
    private final UserSettings userSettings;
    private Stage gameRoomStage;
    private Runnable onRoomClosed;
    private HealthState healthState;
    /**
     * Set by showLoginAfterLogout and cleared when read by wasLoggedOut.
     */
    private boolean loggedOut = false;

    /**
     * Created on the first call with a new GameRegistry; later calls return that same instance.
     */
    public HealthState getHealthState() {
        if (healthState == null) {
            healthState = new HealthState(new GameRegistry());
        }
        return healthState;
    }

    public SceneManager(Stage primaryStage, PgnApiClient apiClient, AuthService authService, UserSettings userSettings) {
        this.primaryStage = primaryStage;
        this.apiClient = apiClient;
        this.authService = authService;
        this.userSettings = userSettings;
    }

    public void showLogin() {
        showLogin(false);
    }

    public void showLoginAfterLogout() {
        this.loggedOut = true;
        showLogin(true);
    }

    /**
     * Read-and-clear: true once after a logout, then false until the next logout.
     */
    public boolean wasLoggedOut() {
        boolean was = loggedOut;
        loggedOut = false;
        return was;
    }

    private void showLogin(boolean fromLogout) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/login.fxml"));
            // Every controller the loader asks for gets a new LoginController, whatever class is
            // requested.
            loader.setControllerFactory(clazz ->
                    new LoginController(this, apiClient, authService));
            // On IOException the error is logged and the current scene stays in place.
            Parent root = loader.load();
            setScene(root, "Login");
        } catch (IOException e) {
            log.error("Failed to load login view", e);
        }
    }

    public void showLobby(String username) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/lobby.fxml"));
            loader.setControllerFactory(clazz ->
                    new LobbyController(this, apiClient, authService, userSettings, username));
            Parent root = loader.load();
            setScene(root, "Lobby - " + username);
        } catch (IOException e) {
            log.error("Failed to load lobby view", e);
        }
    }

public void showGameRoom(String username, String roomId, StompService stompService) {
        // A second call while the room is showing only raises the existing window and ignores the
        // new roomId and stompService.
        if (gameRoomStage != null && gameRoomStage.isShowing()) {
            gameRoomStage.toFront();
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/gameroom.fxml"));
            loader.setControllerFactory(clazz ->
                    new GameRoomController(this, apiClient, authService, stompService, username, roomId));
            Parent root = loader.load();

            // A missing stylesheet throws NullPointerException here, which the IOException catch
            // does not handle.
            String css = Objects.requireNonNull(getClass().getResource("/css/dark-theme.css")).toExternalForm();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(css);

            gameRoomStage = new Stage();
            gameRoomStage.setTitle("PGN - Game Room");
            gameRoomStage.setScene(scene);
            gameRoomStage.setMinWidth(700);
            gameRoomStage.setMinHeight(500);

            // JavaFX fires this only for a user close such as the window's close button. Clearing
            // the field makes the onHidden handler below skip, so the callback runs once.
            gameRoomStage.setOnCloseRequest(event -> {
                log.info("Game room window closing");
                if (onRoomClosed != null) {
                    onRoomClosed.run();
                }
                gameRoomStage = null;
            });

            gameRoomStage.setOnHidden(event -> {
                // The null check lets this run only when onCloseRequest did not, for example after
                // closeGameRoom().
                if (gameRoomStage != null) {
                    log.info("Game room window hidden (fallback cleanup)");
                    if (onRoomClosed != null) {
                        onRoomClosed.run();
                    }
                    gameRoomStage = null;
                }
            });

            gameRoomStage.show();

        } catch (IOException e) {
            log.error("Failed to load game room view", e);
        }
    }

    /**
     * Stage.close() hides the window without a close request, so the cleanup runs through the
     * onHidden handler.
     */
    public void closeGameRoom() {
        if (gameRoomStage != null) {
            gameRoomStage.close();
        }
    }

    public void setOnRoomClosed(Runnable callback) {
        this.onRoomClosed = callback;
    }

    public boolean isGameRoomOpen() {
        return gameRoomStage != null && gameRoomStage.isShowing();
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    /**
     * Builds a new Scene on every call, replacing the primary stage's previous one.
     */
    private void setScene(Parent root, String subtitle) {
        String css = Objects.requireNonNull(getClass().getResource("/css/dark-theme.css")).toExternalForm();
        Scene scene = new Scene(root);
        scene.getStylesheets().add(css);
        primaryStage.setScene(scene);
        // Every view keeps the application's name and version in the title.
        primaryStage.setTitle(PgnClientApplication.APP_NAME + " v"
                + PgnClientApplication.APP_VERSION + " - " + subtitle);
    }


    public Stage getPrimaryStage() {
        return primaryStage;
    }
}
