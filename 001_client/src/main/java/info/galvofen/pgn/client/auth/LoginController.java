/*
 * Drives the login screen: it loads remembered settings into the form, keeps the remember-email,
 * remember-password and auto-login boxes consistent, and checks the server before enabling login.
 * A login attempt saves the chosen settings, starts a 20 second watchdog timer and calls
 * AuthService asynchronously. On success it gives the API client a token supplier and opens the
 * lobby with a display name from the token or the profile; on failure it turns the error into a
 * message. UI changes made from async callbacks go through Platform.runLater because those
 * callbacks run off the FX thread.
 */
package info.galvofen.pgn.client.auth;

import info.galvofen.pgn.client.app.PgnClientApplication;
import info.galvofen.pgn.client.network.PgnApiClient;
import info.galvofen.pgn.client.settings.UserSettings;
import info.galvofen.pgn.client.ui.SceneManager;
import info.galvofen.pgn.client.updater.UpdateChecker;
import info.galvofen.pgn.client.updater.UpdateDialog;
import info.galvofen.pgn.client.updater.UpdateDownloader;
import info.galvofen.pgn.client.updater.UpdateProgressDialog;
import info.galvofen.pgn.client.updater.UpdateResult;

import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login screen controller.
 * Handles credentials, remember me, auto-login, and server status.
 */
public class LoginController {

    private static final Logger log = LoggerFactory.getLogger(LoginController.class);

    private final SceneManager sceneManager;
    private final PgnApiClient apiClient;
    private final AuthService authService;
    /**
     * Watchdog for the latest login attempt; replaced on every attempt and cancelled once login
     * succeeds.
     */
    private Timer loginTimeout;

    @FXML private TextField emailField;
    @FXML private PasswordField passwordField;
    @FXML private Button loginButton;
    @FXML private Button offlineButton;
    @FXML private Label statusLabel;
    @FXML private Label errorLabel;
    @FXML private Label versionLabel;
    @FXML private ProgressIndicator progressIndicator;
    @FXML private CheckBox rememberEmailCheck;
    @FXML private CheckBox rememberPasswordCheck;
    @FXML private CheckBox autoLoginCheck;

    public LoginController(SceneManager sceneManager, PgnApiClient apiClient, AuthService authService) {
        this.sceneManager = sceneManager;
        this.apiClient = apiClient;
        this.authService = authService;
    }

    @FXML
    public void initialize() {
        versionLabel.setText("Client v" + PgnClientApplication.APP_VERSION);
        progressIndicator.setVisible(false);
        errorLabel.setVisible(false);

        // Load saved settings
        UserSettings settings = sceneManager.getUserSettings();
        rememberEmailCheck.setSelected(settings.isRememberEmail());
        rememberPasswordCheck.setSelected(settings.isRememberPassword());
        autoLoginCheck.setSelected(settings.isAutoLogin());

        // Pre-fill saved credentials
        if (settings.isRememberEmail() && !settings.getSavedEmail().isBlank()) {
            emailField.setText(settings.getSavedEmail());
        }
        if (settings.isRememberPassword() && !settings.getSavedPassword().isBlank()) {
            // The password is stored encrypted and is decrypted only to fill the field.
            passwordField.setText(CredentialEncryptor.decrypt(settings.getSavedPassword()));
        }

        // When password is checked, force email to be checked too
        rememberPasswordCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // Checking password also checks email, which fires the email listener as well; the
            // update below also handles the unchecking case.
            if (newVal) rememberEmailCheck.setSelected(true);
            updateAutoLoginAvailability();
        });

        // Enable auto-login checkbox only when both credentials are remembered
        rememberEmailCheck.selectedProperty().addListener((obs, oldVal, newVal) -> updateAutoLoginAvailability());

        // When auto-login is checked, force both credentials to be checked
        autoLoginCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                // Selecting both remember boxes fires their listeners, which keep the auto-login
                // box enabled.
                rememberEmailCheck.setSelected(true);
                rememberPasswordCheck.setSelected(true);
            }
        });

        // Initial sync. If settings have auto-login on but password remembering off, this disables
        // the box and unchecks it.
        updateAutoLoginAvailability();

        // Enter key triggers login
        passwordField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                onLogin();
            }
        });

        emailField.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                // Enter in the email field moves focus to the password field, found by its node id
                // in the scene.
                emailField.getScene().lookup("#passwordField").requestFocus();
            }
        });

        // Check server status
        checkServerStatus();

        // Auto-login: check for updates first
        if (settings.isAutoLogin() && !emailField.getText().isBlank()
                && !passwordField.getText().isBlank()
                && !sceneManager.wasLoggedOut()) {
            // Auto-login runs only with filled fields, and not after an explicit logout in this
            // session. It waits for the update check, so it may start after checkServerStatus has
            // replied.
            new UpdateChecker(apiClient).check().thenAccept(result -> Platform.runLater(() -> {
                // Only UPDATE_AVAILABLE blocks auto-login; an up-to-date result or a failed check
                // both go on to log in.
                if (result.status() == UpdateResult.Status.UPDATE_AVAILABLE) {
                    // Update available — don't auto-login, let user update first
                    statusLabel.setText("Update available — please update first");
                } else {
                    statusLabel.setText("Auto-login...");
                    onLogin();
                }
            }));
        }
    }

    /**
     * Auto-login needs both credentials saved, so the box is disabled and cleared whenever either
     * remember box is off.
     */
    private void updateAutoLoginAvailability() {
        boolean credsSaved = rememberEmailCheck.isSelected() && rememberPasswordCheck.isSelected();
        autoLoginCheck.setDisable(!credsSaved);
        if (!credsSaved) {
            autoLoginCheck.setSelected(false);
        }
    }

    @FXML
    private void onLogin() {
        // Only the email is trimmed; the password is used exactly as typed.
        String email = emailField.getText().trim();
        String password = passwordField.getText();

        if (email.isEmpty() || password.isEmpty()) {
            showError("Please enter email and password");
            return;
        }

        // Disabling the login button here also marks the attempt as in progress for the timeout
        // check below.
        setLoading(true);
        errorLabel.setVisible(false);

        statusLabel.setText("Logging in...");

        // Start timeout
        if (loginTimeout != null) loginTimeout.cancel();
        // Cancelling the previous timer first means only the newest attempt can report a timeout.
        // The daemon thread does not keep the JVM alive.
        loginTimeout = new Timer("login-timeout", true);
        loginTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> {
                    // If the attempt already failed, setLoading(false) has re-enabled the button
                    // and nothing is shown. A success cancels the timer before it fires.
                    if (loginButton.isDisabled()) {
                        showError("Login timed out. Please try again.");
                        setLoading(false);
                        statusLabel.setText("Login timed out");
                        log.warn("Login timed out after 20 seconds");
                    }
                });
            }
        }, 20000);

        // Save credentials if remember is checked
        UserSettings settings = sceneManager.getUserSettings();
        // Settings are saved before the request, so the choices persist even if login fails.
        // Unchecked fields store empty strings, which initialize treats as nothing saved because
        // of the isBlank checks.
        settings.setRememberEmail(rememberEmailCheck.isSelected());
        settings.setRememberPassword(rememberPasswordCheck.isSelected());
        settings.setAutoLogin(autoLoginCheck.isSelected());
        settings.setSavedEmail(rememberEmailCheck.isSelected() ? email : "");
        settings.setSavedPassword(rememberPasswordCheck.isSelected()
                ? CredentialEncryptor.encrypt(password) : "");
        settings.save();

        // Completes on a background thread; any failure, including one thrown in the success
        // handler, reaches the exceptionally block.
        authService.login(email, password)
                .thenAccept(tokenInfo -> {
                    // Logged in: the timeout must not report this attempt as timed out later.
                    loginTimeout.cancel();
                    // Supply the current access token to the API client
                    apiClient.setTokenSupplier(() -> {
                        TokenInfo current = authService.getCurrentToken();
                        return current != null ? current.accessToken() : null;
                    });

                    // Display name taken from the JWT
                    String displayName = tokenInfo.userInfo().displayName();

                    // If JWT doesn't have a real username, try the profile
                    if (displayName.equals("Guest") || displayName.contains("@") || displayName.startsWith("Player_")) {
                        apiClient.getProfile().thenAccept(profile -> Platform.runLater(() -> {
                            Object username = profile.get("username");
                            // The profile name wins only if it is present, non-blank and not
                            // itself a "Player_" name; otherwise the JWT name is kept.
                            String name = username != null && !username.toString().isBlank()
                                    && !username.toString().startsWith("Player_") ? username.toString() : displayName;
                            log.info("Login successful: {} (from profile)", name);
                            sceneManager.showLobby(name);
                        })).exceptionally(ex -> {
                            Platform.runLater(() -> {
                                log.info("Login successful: {} (JWT fallback)", displayName);
                                sceneManager.showLobby(displayName);
                            });
                            return null;
                        });
                    } else {
                        Platform.runLater(() -> {
                            log.info("Login successful: {} (from JWT pgn_username)", displayName);
                            sceneManager.showLobby(displayName);
                        });
                    }
                })
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        // Futures wrap thrown errors, so the cause is unwrapped to find the
                        // AuthException or network error.
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        if (cause instanceof AuthException) {
                            showError(cause.getMessage());
                        } else {
                            String msg = cause.getMessage();
                            // Network errors are classified by message text: SSL, then "timed
                            // out", else the raw message.
                            if (msg != null && msg.contains("SSL")) {
                                showError("SSL connection error. Check your internet connection.");
                            } else if (msg != null && msg.contains("timed out")) {
                                showError("Connection timed out. Server may be unreachable.");
                            } else {
                                showError("Login failed: " + (msg != null ? msg : "Unknown error"));
                            }
                        }
                        setLoading(false);
                        statusLabel.setText("Login failed");
                    });
                    // Logged on the completing thread, outside runLater.
                    log.error("Login failed for {}: {}", email, ex.getMessage());
                    return null;
                });
    }

    @FXML
    private void onOfflineMode() {
        log.info("Entering offline mode");
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Offline Mode");
        alert.setHeaderText("You are entering offline mode");
        alert.setContentText("Offline mode lets you browse settings, configure games, and run diagnostics.\n\n"
                + "Online features (rooms, chat, friends) are not available.");
        // Blocks until the alert is dismissed, then opens the lobby under the name "Offline".
        alert.showAndWait();
        sceneManager.showLobby("Offline");
    }

    @FXML
    private void onCheckUpdates() {
        statusLabel.setText("Checking for updates...");
        UpdateChecker checker = new UpdateChecker(apiClient);
        checker.check().thenAccept(result -> Platform.runLater(() -> {
            if (result.hasUpdate()) {
                statusLabel.setText("Update available: v" + result.newVersion());
                UpdateDialog dialog = new UpdateDialog(sceneManager.getPrimaryStage(), result);
                Optional<ButtonType> response = dialog.showAndWait();
                // Proceeds only if the download button was chosen; closing the dialog gives an
                // empty Optional.
                if (response.isPresent() && response.get() == UpdateDialog.DOWNLOAD) {
                    UpdateProgressDialog progressDialog = new UpdateProgressDialog(sceneManager.getPrimaryStage(), result.newVersion());
                    progressDialog.show();
                    UpdateDownloader downloader = new UpdateDownloader();
                    // The progress callback comes from the download thread, so each update is
                    // posted to the FX thread.
                    downloader.download(result.downloadUrl(), progress ->
                            Platform.runLater(() -> progressDialog.updateProgress(progress)))
                            .thenAccept(path -> Platform.runLater(() -> {
                                progressDialog.setInstalling();
                                // The installer is launched and then the client exits.
                                downloader.launchInstaller(path);
                                Platform.exit();
                            }))
                            .exceptionally(ex -> {
                                // The cause's message is preferred because of future wrapping.
                                // Messages over 80 characters are replaced with a generic line; a
                                // 120-character one becomes "Download failed. Please try again.".
                                String msg = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
                                // A message containing this phrase is swapped for the file-in-use
                                // hint.
                                if (msg != null && msg.contains("utilizado por otro proceso"))
                                    msg = "File is in use. Close any open installers and try again.";
                                else if (msg != null && msg.length() > 80)
                                    msg = "Download failed. Please try again.";
                                // The lambda below needs an effectively final copy of msg.
                                final String cleanMsg = msg;
                                Platform.runLater(() -> progressDialog.setFailed(cleanMsg));
                                return null;
                            });
                }
            } else if (result.status() == UpdateResult.Status.CHECK_FAILED) {
                statusLabel.setText("Update check failed: " + result.error());
            } else {
                statusLabel.setText("You're up to date (v" + PgnClientApplication.APP_VERSION + ")");
            }
        }));
    }

    @FXML
    private void onRegister() {
        log.info("Opening registration page");
        try {
            String registerUrl = authService.getRegistrationUrl();
            // Open in system default browser
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", registerUrl).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", registerUrl).start();
            } else {
                new ProcessBuilder("xdg-open", registerUrl).start();
            }
        } catch (Exception e) {
            // Failures are only logged; the user sees no message.
            log.error("Failed to open registration page", e);
        }
    }

    private void checkServerStatus() {
        statusLabel.setText("Connecting to server...");
        apiClient.getStatus()
                .thenAccept(status -> Platform.runLater(() -> {
                    // Shows status, version and active room count joined by " | ".
                    statusLabel.setText("Server: " + status.getStatus()
                            + " | v" + status.getVersion()
                            + " | " + status.getActiveRooms() + " rooms");
                    // The login button is enabled here once the server replies.
                    loginButton.setDisable(false);
                    emailField.requestFocus();
                }))
                .exceptionally(ex -> {
                    Platform.runLater(() -> {
                        statusLabel.setText("Server offline - only offline mode available");
                        // With the server unreachable, login stays disabled and only offline mode
                        // remains.
                        loginButton.setDisable(true);
                    });
                    log.warn("Server unreachable: {}", ex.getMessage());
                    return null;
                });
    }

    private void showError(String message) {
        errorLabel.setText(message);
        errorLabel.setVisible(true);
    }

    /**
     * Locks the inputs and both buttons during an attempt. On success the scene changes, so it is
     * reset only on failure or timeout.
     */
    private void setLoading(boolean loading) {
        progressIndicator.setVisible(loading);
        loginButton.setDisable(loading);
        offlineButton.setDisable(loading);
        emailField.setDisable(loading);
        passwordField.setDisable(loading);
    }
}
