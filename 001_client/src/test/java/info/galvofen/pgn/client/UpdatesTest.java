/*
 * Checks the client's updates at three levels: the check button on the login and lobby screens,
 * UpdateChecker's private toResult reached by reflection, and the download, checksum, extract and
 * launch steps of UpdateDownloader and UpdateInstaller. Offers come from the server's version
 * endpoint read through PgnApiClient and turned into an UpdateResult for current version "1.0.0".
 * Downloads land in the updates folder under PGN_DIR, and a test that changes config.json writes
 * it back in finally.
 */
package info.galvofen.pgn.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import info.galvofen.pgn.client.app.ClientConfig;
import info.galvofen.pgn.client.network.PgnApiClient;
import info.galvofen.pgn.client.network.model.ClientVersionInfo;
import info.galvofen.pgn.client.updater.UpdateChecker;
import info.galvofen.pgn.client.updater.UpdateDialog;
import info.galvofen.pgn.client.updater.UpdateDownloader;
import info.galvofen.pgn.client.updater.UpdateInstaller;
import info.galvofen.pgn.client.updater.UpdateProgressDialog;
import info.galvofen.pgn.client.updater.UpdateResult;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 7-9: check for updates, installer update, ZIP update. APP_VERSION is "dev" here, so the client
 * itself is always up to date; the offer for an older client is the checker's own result for "1.0.0".
 */
class UpdatesTest extends ClientTestSupport {

    private static final Path UPDATES = PGN_DIR.resolve("updates");

    private Stage stage;

    @AfterEach
    void close() {
        if (stage != null) fxRun(stage::close);
    }

    /** What UpdateChecker makes of the offered version for the given current version. */
    private static UpdateResult offered(String current, ClientVersionInfo info) throws Exception {
        // Calls the private toResult through reflection; an exception thrown inside it arrives
        // wrapped in InvocationTargetException.
        Method toResult = UpdateChecker.class.getDeclaredMethod("toResult", String.class, ClientVersionInfo.class);
        toResult.setAccessible(true);
        return (UpdateResult) toResult.invoke(new UpdateChecker(null), current, info);
    }

    /** The stand-in's /api/client/version as the client reads it. */
    private static ClientVersionInfo standInVersion() throws Exception {
        // Makes a real request to the server named in config.json and waits up to 15 seconds.
        return new PgnApiClient(ClientConfig.load()).getClientVersion().get(15, TimeUnit.SECONDS);
    }

    private static void clickText(Stage stage, String text) {
        // Fires the first button in the scene whose text matches exactly; with no match
        // orElseThrow throws NoSuchElementException.
        later(() -> stage.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire());
    }

    private String status() {
        return fx(() -> ((Label) stage.getScene().lookup("#statusLabel")).getText());
    }

    @Test
    void checkForUpdatesOnTheLoginScreenAndInTheLobby() {
        stage = startClient();
        waitUntil("server status", () -> status().startsWith("Server: "));
        clickText(stage, "Check for updates");
        // The current version "dev" is shown with a "v" in front.
        waitUntil("up to date on login", () -> status().equals("You're up to date (vdev)"));

        login(stage, "carol", "carol-pass", "carol");
        clickText(stage, "Check for updates");
        // In the lobby the result goes into the chat area as a line starting with "* " instead of
        // the status label.
        waitUntil("up to date in lobby", () -> ((TextArea) stage.getScene().lookup("#chatArea"))
                .getText().contains("* You're up to date (vdev)"));
    }

    @Test
    void checkForUpdatesWithTheServerDownReportsAFailedCheck() throws Exception {
        Path config = PGN_DIR.resolve("config.json");
        String saved = Files.readString(config);
        // Swaps the server port for one the test expects nothing to answer on; the original file
        // is restored in finally.
        Files.writeString(config, saved.replace("localhost:7021", "localhost:9"));
        try {
            stage = startClient();
            waitUntil("offline status", () -> status().startsWith("Server offline"));
            clickText(stage, "Check for updates");
            waitUntil("check failed", () -> status().startsWith("Update check failed: "));
        } finally {
            Files.writeString(config, saved);
        }
    }

    @Test
    void versionsCompareAsDottedNumbers() throws Exception {
        ClientVersionInfo info = new ClientVersionInfo();
        // Each row traces one comparison: "1.9" against "1.10" compares 9 with 10 as numbers, so
        // 1.10 is newer although it sorts first as text; "1.1" and "1.1.0" count as equal; a
        // "-SNAPSHOT" suffix still allows an update; a current "dev" or an offered "latest" gives
        // none.
        String[][] cases = {
                // current, offered, update?
                {"1.0.0", "1.1.0", "true"}, {"1.1.0", "1.1.0", "false"}, {"1.2.0", "1.1.0", "false"},
                {"1.9", "1.10", "true"}, {"1.1", "1.1.0", "false"}, {"1.1", "1.1.1", "true"},
                {"1.0.0-SNAPSHOT", "1.1.0", "true"}, {"dev", "1.1.0", "false"}, {"1.0.0", "latest", "false"}};
        for (String[] c : cases) {
            info.setVersion(c[1]);
            // The row's two versions form the failure message, naming the case that broke.
            assertEquals(Boolean.parseBoolean(c[2]), offered(c[0], info).hasUpdate(), c[0] + " -> " + c[1]);
        }
    }

    @Test
    void anOlderClientIsOfferedTheUpdateAndARequiredOneOnlyDownload() throws Exception {
        ClientVersionInfo info = standInVersion();
        // Against "1.0.0" the server's offer gives a ZIP update to 1.1.0.
        UpdateResult optional = offered("1.0.0", info);
        assertTrue(optional.hasZipUpdate());
        assertEquals("1.1.0", optional.newVersion());
        // Only the mandatory flag changes on the same info object, giving the required variant.
        info.setMandatory(true);
        UpdateResult required = offered("1.0.0", info);

        // A voluntary offer lets the user download or skip, in that order.
        assertEquals(List.of(UpdateDialog.DOWNLOAD, UpdateDialog.SKIP),
                fx(() -> List.copyOf(new UpdateDialog(null, optional).getDialogPane().getButtonTypes())));
        List<ButtonType> requiredButtons = fx(() -> {
            UpdateDialog dialog = new UpdateDialog(null, required);
            assertEquals("Required Update", dialog.getTitle());
            // List.copyOf takes a snapshot of the dialog's button types so they can be compared
            // outside this block.
            return List.copyOf(dialog.getDialogPane().getButtonTypes());
        });
        assertEquals(List.of(UpdateDialog.DOWNLOAD), requiredButtons);
    }

    @Test
    void installerUpdateDownloadsWithProgressIntoTheUpdatesFolderAndStartsTheInstaller() throws Exception {
        UpdateResult result = offered("1.0.0", standInVersion());
        UpdateProgressDialog progress = fx(() -> {
            UpdateProgressDialog d = new UpdateProgressDialog(null, result.newVersion());
            d.show();
            return d;
        });
        try {
            UpdateDownloader downloader = new UpdateDownloader();
            Path file = downloader.download(result.downloadUrl(),
                    p -> Platform.runLater(() -> progress.updateProgress(p))).get(30, TimeUnit.SECONDS);
            assertEquals(UPDATES.resolve("PGN-Client-Setup-1.1.0.sh"), file);
            // The size on disk must equal the size the offer advertised.
            assertEquals(result.downloadSize(), Files.size(file));
            waitUntil("100%", () -> progress.getScene().getRoot().lookupAll(".label").stream()
                    .anyMatch(l -> "100%".equals(((Label) l).getText())));

            downloader.launchInstaller(file);
            // The file is expected to be executable once launchInstaller returns.
            assertTrue(Files.isExecutable(file));

            // A null progress callback is accepted; the missing file's HTTP 404 must surface as a
            // failed future.
            var missing = downloader.download(SERVER + "/downloads/installers/missing.exe", null);
            ExecutionException e = assertThrows(ExecutionException.class, () -> missing.get(30, TimeUnit.SECONDS));
            assertTrue(e.getMessage().contains("Download failed: HTTP 404"), e.getMessage());
        } finally {
            fxRun(progress::close);
        }
    }

    @Test
    void zipUpdateChecksTheChecksumAndUnwrapsTheTopFolderIntoStaging() throws Exception {
        UpdateResult result = offered("1.0.0", standInVersion());
        UpdateInstaller installer = new UpdateInstaller();

        var tampered = installer.downloadAndExtract(result.updateUrl(), "SHA256:" + "0".repeat(64), null);
        ExecutionException e = assertThrows(ExecutionException.class, () -> tampered.get(30, TimeUnit.SECONDS));
        assertTrue(e.getMessage().contains("Checksum mismatch"), e.getMessage());

        // With the checksum from the offer itself, the same download must now extract.
        Path staging = installer.downloadAndExtract(result.updateUrl(), result.updateChecksum(), null)
                .get(30, TimeUnit.SECONDS);
        // The returned path is the folder named after the version inside update-staging.
        assertEquals(UPDATES.resolve("update-staging/pgn-client-1.1.0"), staging);
        assertTrue(Files.readString(staging.resolve("PGN Client.exe")).contains("PGN Client 1.1.0"));
        assertFalse(Files.exists(UPDATES.resolve("pgn-client-1.1.0.zip")));

        // Without pgn-updater.jar (app dir = user.dir here, or staging) nothing is started.
        assumeFalse(Files.exists(Path.of(System.getProperty("user.dir"), "pgn-updater.jar")));
        // An empty temporary folder under the updates folder, holding no updater JAR.
        Path noUpdater = Files.createTempDirectory(UPDATES, "no-updater-");
        IOException notFound = assertThrows(IOException.class, () -> installer.launchUpdaterAndExit(noUpdater));
        assertTrue(notFound.getMessage().contains("pgn-updater.jar not found"));
    }
}
