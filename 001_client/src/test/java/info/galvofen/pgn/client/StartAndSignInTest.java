/*
 * Drives the JavaFX client through the helpers of ClientTestSupport: a test opens a client stage,
 * acts on controls found by CSS id or button text, and waits for labels, titles or files to reach
 * an expected state. The settings and config files under PGN_DIR carry over between tests, so a
 * test that changes them sets them back, and the open stage is closed after each test. Other tests
 * call PgnClientApplication.init, UPnPService and AuthService without the login screen.
 */
package info.galvofen.pgn.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.galvofen.pgn.client.app.ClientConfig;
import info.galvofen.pgn.client.app.PgnClientApplication;
import info.galvofen.pgn.client.auth.AuthService;
import info.galvofen.pgn.client.auth.TokenInfo;
import info.galvofen.pgn.client.network.UPnPService;
import info.galvofen.pgn.client.settings.UserSettings;
import info.galvofen.pgn.client.updater.LegacyMigration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 1-6: start, server status, login, offline mode, register, token refresh. */
class StartAndSignInTest extends ClientTestSupport {

    private Stage stage;

    @AfterEach
    void close() {
        if (stage != null) fxRun(stage::close);
    }

    private String text(String id) {
        // Looks up a node by a selector such as "#statusLabel" in the current scene; the node must
        // be a Label, or the cast throws, and an unknown id gives null and a NullPointerException.
        return fx(() -> ((Label) stage.getScene().lookup(id)).getText());
    }

    @Test
    void startShowsVersionedLoginWithServerStatusAndWritesDefaults() throws Exception {
        // JSON cut off inside the ignoredUsers array, so the file cannot be parsed.
        String cutShort = "{ \"rememberEmail\" : true, \"ignoredUsers\" : [ \"bob\"";
        Files.writeString(PGN_DIR.resolve("settings.json"), cutShort);
        UserSettings.load();
        // Loading a file that cannot be parsed must leave it exactly as written, not replace it
        // with defaults.
        assertEquals(cutShort, Files.readString(PGN_DIR.resolve("settings.json")));
        // With the file gone, starting the client must create a fresh settings.json, checked
        // below.
        Files.deleteIfExists(PGN_DIR.resolve("settings.json"));
        stage = startClient();

        assertTrue(fx(stage::getTitle).startsWith("Sample Gaming Network v"));
        assertTrue(Files.exists(PGN_DIR.resolve("settings.json")));
        waitUntil("server status", () -> text("#statusLabel").startsWith("Server: "));
        // Expects three parts split by " | ", for example "Server: online | v1.1.0 | 3 rooms"; the
        // label text doubles as the failure message.
        assertTrue(text("#statusLabel").matches("Server: \\w+ \\| v.+ \\| \\d+ rooms"), text("#statusLabel"));
        assertFalse(fx(() -> node(stage, "#loginButton").isDisabled()));
    }

    @Test
    void aPendingMigrationTriesToRemoveTheLegacyInstallOnlyWhenRunFromTheNewLocation() throws Exception {
        UserSettings pending = UserSettings.load();
        pending.setMigrationPending(true);
        pending.save();
        String javaHome = System.getProperty("java.home");
        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            new PgnClientApplication().init(); // run from the JDK: nothing to finish
            // Points java.home at the runtime folder under the new install path, so the second
            // init takes the client to be running from there.
            System.setProperty("java.home", LegacyMigration.newInstallPath().resolve("runtime").toString());
            new PgnClientApplication().init();
            System.setProperty("java.home", javaHome);
            // Host: Windows. Without powershell.exe the uninstall fails and the flag stays for the next start
            waitUntil("uninstall tried", () -> log.toString().contains("Failed to uninstall legacy"));
        } finally {
            System.setProperty("java.home", javaHome);
            System.setErr(stderr);
        }
        // Splitting on the message gives two pieces when it occurs once with text after it, so
        // exactly one attempt was made, by the second init and not the first.
        assertEquals(2, log.toString().split("Attempting to uninstall legacy MSI installation").length);
        // A failed uninstall keeps the flag; it is cleared below so later tests do not find it
        // set.
        assertTrue(UserSettings.load().isMigrationPending());
        pending.setMigrationPending(false);
        pending.save();
    }

    @Test
    void upnpMapsThePortOnTheRouter() throws Exception {
        var result = new UPnPService().setup(UserSettings.load()).get(30, TimeUnit.SECONDS);
        assertTrue(result.success(), result.message());
    }

    @Test
    void serverDownLeavesOnlyOfflineMode() throws Exception {
        Path config = PGN_DIR.resolve("config.json");
        String saved = Files.readString(config);
        // Points the client at a local port the test expects no server on; the original text is
        // written back in finally.
        Files.writeString(config, saved.replace("localhost:7021", "localhost:9"));
        try {
            stage = startClient();
            waitUntil("offline status", () -> text("#statusLabel").equals("Server offline - only offline mode available"));
            assertTrue(fx(() -> node(stage, "#loginButton").isDisabled()));
        } finally {
            Files.writeString(config, saved);
        }
    }

    @Test
    void loginByEmailOrUsernameAndItsErrors() {
        stage = startClient();
        // Clicks only once the button is enabled, since the server-down test shows it can stay
        // disabled.
        waitUntil("login enabled", () -> !((Button) stage.getScene().lookup("#loginButton")).isDisabled());
        click(stage, "#loginButton");
        waitUntil("empty field error", () -> text("#errorLabel").equals("Please enter email and password"));

        // A username in the email field is accepted as a login name; with a wrong password the
        // error does not say which field was wrong.
        type(stage, "#emailField", "alice");
        fxRun(() -> ((PasswordField) stage.getScene().lookup("#passwordField")).setText("wrong"));
        click(stage, "#loginButton");
        waitUntil("wrong password error", () -> text("#errorLabel").equals("Invalid email or password"));

        login(stage, "bob@pgn.test", "bob-pass", "bob");
        assertEquals("bob", text("#usernameLabel"));
    }

    @Test
    void rememberedCredentialsAreEncryptedAndFillTheNextStartWhichLogsInAutomatically() throws Exception {
        stage = startClient();
        // As a user ticks them: remember password (which ticks email) enables auto-login
        fxRun(() -> ((CheckBox) stage.getScene().lookup("#rememberPasswordCheck")).setSelected(true));
        fxRun(() -> ((CheckBox) stage.getScene().lookup("#autoLoginCheck")).setSelected(true));
        // Signs in by username, so the remembered value checked below is "alice" and not an email.
        login(stage, "alice", "alice-pass", "alice");
        fxRun(stage::close);

        String settings = Files.readString(PGN_DIR.resolve("settings.json"));
        assertTrue(settings.contains("\"savedEmail\" : \"alice\""), settings);
        // The plain password must not appear anywhere in the file.
        assertFalse(settings.contains("alice-pass"));

        // The next start fills the form and logs in by itself.
        stage = startClient();
        waitUntil("auto-login", () -> stage.getTitle().endsWith("Lobby - alice"));
        UserSettings off = UserSettings.load();
        // Turns auto-login and remembered password off again, since the settings file outlives
        // this test and would sign alice in at later starts.
        off.setAutoLogin(false);
        off.setRememberPassword(false);
        off.save();
    }

    @Test
    void offlineModeOpensTheLobbyWithTheBuiltInGames() {
        stage = startClient();
        click(stage, "#offlineButton");
        press(dialog("You are entering offline mode"), "OK");
        waitUntil("offline lobby", () -> stage.getTitle().endsWith("Lobby - Offline"));
        waitUntil("built-in games", () -> !((ListView<?>) stage.getScene().lookup("#gameList")).getItems().isEmpty());
    }

    @Test
    void registerOpensTheRegistrationPageInTheBrowser() throws Exception {
        stage = startClient();
        Path browserLog = Path.of(System.getenv("PGN_STUB_LOGS"), "xdg-open.log");
        // Removes a log from an earlier run, so the wait below sees only this click.
        Files.deleteIfExists(browserLog);
        // The Register button has no id, so it is found by its text among nodes with the button
        // style class; orElseThrow fails the test if none matches.
        fxRun(() -> ((Button) stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> "Register".equals(((Button) n).getText())).findFirst().orElseThrow()).fire());
        waitUntil("browser fetch", () -> Files.exists(browserLog));
        waitFor("page fetched", () -> {
            try {
                String log = Files.readString(browserLog);
                // Requires the register URL with a client_id and the text "200"; a read error, as
                // while the file is still being written, counts as not fetched yet.
                return log.contains("/oauth2/register?client_id=") && log.contains("200") ? log : null;
            } catch (Exception e) {
                return null;
            }
        });
    }

    @Test
    void tokenRefreshReplacesTheTokenAndFailsWithoutASession() throws Exception {
        AuthService auth = new AuthService(ClientConfig.load());
        TokenInfo first = auth.login("carol", "carol-pass").get(15, TimeUnit.SECONDS);
        Thread.sleep(1100); // a later exp gives another token
        TokenInfo refreshed = auth.refreshToken().get(15, TimeUnit.SECONDS);
        assertNotEquals(first.accessToken(), refreshed.accessToken());
        assertEquals(refreshed, auth.getCurrentToken());
        assertEquals("u1003", refreshed.userInfo().sub());

        var inFlight = auth.refreshToken();
        auth.logout(); // before the answer comes: it must not sign the user in again
        // The refresh under way must fail after logout, and the service must hold no token.
        assertThrows(Exception.class, () -> inFlight.get(15, TimeUnit.SECONDS));
        assertNull(auth.getCurrentToken());
        assertThrows(Exception.class, () -> auth.refreshToken().get(15, TimeUnit.SECONDS));
        auth.shutdown();
    }
}
