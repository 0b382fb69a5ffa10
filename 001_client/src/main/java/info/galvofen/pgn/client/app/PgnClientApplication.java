/*
 * Runs the JavaFX client lifecycle. init builds the shared services into fields, and start hands
 * them to SceneManager. start shows the login window, then offers a blocking legacy-migration
 * dialog, and then starts an asynchronous update check. Update results and download progress
 * arrive off the FX thread, so every UI change is posted through Platform.runLater. An update
 * takes one of two paths: a ZIP is extracted and handed to an updater, or an installer is
 * downloaded and launched. Both paths exit the app on success. stop releases the auth and API
 * clients.
 */
package info.galvofen.pgn.client.app;

import info.galvofen.pgn.client.auth.AuthService;
import info.galvofen.pgn.client.network.PgnApiClient;
import info.galvofen.pgn.client.network.UPnPService;
import info.galvofen.pgn.client.settings.UserSettings;
import info.galvofen.pgn.client.ui.SceneManager;
import info.galvofen.pgn.client.updater.LegacyMigration;
import info.galvofen.pgn.client.updater.MigrationDialog;
import info.galvofen.pgn.client.updater.UpdateChecker;
import info.galvofen.pgn.client.updater.UpdateDialog;
import info.galvofen.pgn.client.updater.UpdateDownloader;
import info.galvofen.pgn.client.updater.UpdateInstaller;
import info.galvofen.pgn.client.updater.UpdateProgressDialog;
import info.galvofen.pgn.client.updater.UpdateResult;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX Application entry point.
 * 
 * Startup sequence:
 * 1. Load config (~/.pgn/config.json)
 * 2. Initialize services (API client, auth, settings, UPnP)
 * 3. Show Login scene
 * 4. Offer legacy migration and check for updates
 */
public class PgnClientApplication extends Application {

    private static final Logger log = LoggerFactory.getLogger(PgnClientApplication.class);

    public static final String APP_NAME = "Sample Gaming Network";
    /**
     * Set during class initialisation, so the title and log lines can use it. It reads the
     * manifest's Implementation-Version, which is absent when running from unpacked classes, and
     * then the value is "dev".
     */
    public static final String APP_VERSION = resolveVersion();

    /** Read version from JAR manifest, or "dev" when unavailable. */
    private static String resolveVersion() {
        String v = PgnClientApplication.class.getPackage().getImplementationVersion();
        return v != null ? v : "dev";
    }

    private PgnApiClient apiClient;
    private AuthService authService;
    private UserSettings userSettings;
    private UPnPService upnpService;

    /**
     * JavaFX runs init before start and off the FX thread, so it creates only services and no UI.
     * The fields must be set here because start reads them.
     */
    @Override
    public void init() {
        log.info("Starting {} v{}", APP_NAME, APP_VERSION);

        // Load persisted config
        ClientConfig config = ClientConfig.load();

        // Initialize services
        this.apiClient = new PgnApiClient(config);
        this.authService = new AuthService(config);
        this.userSettings = UserSettings.load();
        this.upnpService = new UPnPService();

        // Set up UPnP port mapping in background (non-blocking)
        upnpService.setup(userSettings).thenAccept(result ->
                log.info("UPnP: {}", result.message())
        );

        // Register pgn:// protocol handler
        ProtocolHandler.registerProtocol();

        // A migration accepted earlier ends at the first start from the new location: the legacy
        // install is removed in the background, and the flag is cleared once that succeeds.
        if (userSettings.isMigrationPending() && LegacyMigration.isRunningFromNewLocation()) {
            // Runs on the common pool so the UI is not delayed. If uninstall fails, the flag stays
            // set and the next start from the new location tries again.
            CompletableFuture.runAsync(() -> {
                if (LegacyMigration.uninstallLegacy()) {
                    userSettings.setMigrationPending(false);
                    userSettings.save();
                }
            });
        }
    }

    @Override
    public void start(Stage primaryStage) {
        primaryStage.setTitle("Sample Gaming Network v" + APP_VERSION);
        primaryStage.setMinWidth(900);
        primaryStage.setMinHeight(600);
        primaryStage.setWidth(1100);
        primaryStage.setHeight(750);

        // Window icon
        try {
            // requireNonNull turns a missing resource into an exception that is caught below, so
            // the window falls back to the default icon instead of failing to start.
            Image icon = new Image(Objects.requireNonNull(
                    getClass().getResourceAsStream("/images/pgn-icon.png")));
            primaryStage.getIcons().add(icon);
        } catch (Exception e) {
            log.warn("App icon not found, using default");
        }

        // Create scene manager (handles navigation)
        SceneManager sceneManager = new SceneManager(primaryStage, apiClient, authService, userSettings);

        // Show login screen immediately
        sceneManager.showLogin();
        // The window is shown before the migration check because the migration dialog is owned by
        // this stage and blocks in showAndWait.
        primaryStage.show();

        // Check for legacy installation migration
        checkLegacyMigration(primaryStage);

        // Check for updates
        checkForUpdates(primaryStage, sceneManager);
    }

    /**
     * Detects if running from a legacy installation directory.
     * If so, offers the migration dialog.
     */
    private void checkLegacyMigration(Stage primaryStage) {
        // Nothing is offered unless the app runs from a legacy location and that install can
        // actually be found.
        if (!LegacyMigration.isRunningFromLegacy()) return;

        Path newPath = LegacyMigration.newInstallPath();
        Optional<Path> legacyPath = LegacyMigration.findLegacyInstall();
        if (legacyPath.isEmpty()) return;

        log.info("Legacy installation detected at {}, offering migration to {}",
                legacyPath.get(), newPath);

        var dialog = new MigrationDialog(primaryStage, legacyPath.get(), newPath);
        // Closing the dialog without a choice counts as CANCEL, which is handled the same as
        // deferring.
        ButtonType response = dialog.showAndWait().orElse(ButtonType.CANCEL);

        if (response == MigrationDialog.MIGRATE) {
            log.info("User accepted migration — will migrate on next update");
            // Persist the intent; the next update moves the client, and its first start from the
            // new location removes the legacy install (see init).
            userSettings.setMigrationPending(true);
            userSettings.save();
        } else {
            log.info("User deferred migration");
        }
    }

    private void checkForUpdates(Stage primaryStage, SceneManager sceneManager) {
        UpdateChecker checker = new UpdateChecker(apiClient);
        // The check completes on a background thread, so the dialogs must be moved to the FX
        // thread. When no update is reported, nothing is shown.
        checker.check().thenAccept(result -> {
            Platform.runLater(() -> {
                if (result.hasUpdate()) {
                    UpdateDialog dialog = new UpdateDialog(primaryStage, result);
                    ButtonType response = dialog.showAndWait().orElse(ButtonType.CANCEL);

                    if (response == UpdateDialog.DOWNLOAD) {
                        log.info("User chose to download update v{}", result.newVersion());
                        var progressDialog = new UpdateProgressDialog(primaryStage, result.newVersion());
                        progressDialog.show();

                        // The ZIP path is taken whenever the result offers one; otherwise the
                        // installer download is used.
                        if (result.hasZipUpdate()) {
                            performZipUpdate(result, progressDialog);
                        } else {
                            performExeUpdate(result, progressDialog);
                        }
                    } else if (result.required()) {
                        // Mandatory update, user skipped → exit
                        log.info("Required update skipped, exiting");
                        // Platform.exit still runs stop, so services are shut down even when a
                        // required update is refused.
                        Platform.exit();
                    }
                }
            });
        });
    }

    private void performZipUpdate(UpdateResult result, UpdateProgressDialog progressDialog) {
        log.info("Using ZIP update path: {}", result.updateUrl());
        var installer = new UpdateInstaller();
        installer.downloadAndExtract(
                result.updateUrl(), result.updateChecksum(),
                progress -> Platform.runLater(() -> progressDialog.updateProgress(progress))
        ).thenAccept(stagingDir -> Platform.runLater(() -> {
            // Exceptions thrown inside this runLater task never reach the exceptionally handler
            // below, because that chain finished when the task was queued, so failures are caught
            // here.
            try {
                log.info("ZIP extracted to {}, launching updater", stagingDir);
                progressDialog.setStatus("Applying update...");
                installer.launchUpdaterAndExit(stagingDir);
                Platform.exit();
            } catch (Exception e) {
                log.error("Failed to launch updater: {}", e.getMessage());
                progressDialog.setFailed("Update failed: " + e.getMessage());
            }
        })).exceptionally(ex -> {
            // Failures from the async chain usually arrive wrapped in a CompletionException, so
            // the cause is unwrapped to give the user a meaningful message.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            Platform.runLater(() -> {
                log.error("ZIP update failed", cause);
                progressDialog.setFailed("Update failed: " + cause.getMessage());
            });
            return null;
        });
    }

    private void performExeUpdate(UpdateResult result, UpdateProgressDialog progressDialog) {
        var downloader = new UpdateDownloader();
        downloader.download(
                result.downloadUrl(),
                progress -> Platform.runLater(() -> progressDialog.updateProgress(progress))
        ).thenAccept(path -> Platform.runLater(() -> {
            log.info("Update downloaded to {}", path);
            progressDialog.setInstalling();
            // The installer is started before the app exits, so it can take over once this process
            // has closed.
            downloader.launchInstaller(path);
            Platform.exit();
        })).exceptionally(ex -> {
            Platform.runLater(() -> {
                // The user sees a fixed retry message, and the exception text goes only to the
                // log.
                log.error("Download failed: {}", ex.getMessage());
                progressDialog.setFailed("Download failed. Please try again.");
            });
            return null;
        });
    }

    /**
     * The null checks cover services that were never assigned because init did not finish.
     */
    @Override
    public void stop() {
        log.info("Application shutting down");
        if (authService != null) authService.shutdown();
        if (apiClient != null) apiClient.shutdown();
    }
}
