package info.galvofen.pgn.client.app;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers and handles the pgn:// custom URL protocol.
 * 
 * Protocol URIs:
 *   pgn://install/mod/:slug
 *   pgn://join/room/:roomId
 *   pgn://profile/:username
 * 
 * Registration (Windows) uses the Registry.
 */
public class ProtocolHandler {

    private static final Logger log = LoggerFactory.getLogger(ProtocolHandler.class);
    private static final String PROTOCOL = "pgn";

    /**
     * Register the pgn:// protocol with the OS.
     * Idempotent — safe to call on every launch.
     */
    public static void registerProtocol() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            registerWindowsProtocol();
        } else {
            log.info("Protocol registration only supported on Windows");
        }
    }

    /**
     * Keys go under HKCU, so no administrator rights are needed. /f overwrites existing values,
     * which lets repeated launches re-register without prompting.
     */
    private static void registerWindowsProtocol() {
        try {
            String exePath = getExecutablePath();
            if (exePath == null) {
                log.warn("Could not determine executable path for protocol registration");
                return;
            }

            // Register: HKCU\Software\Classes\pgn
            String[] commands = {
                "reg", "add", "HKCU\\Software\\Classes\\" + PROTOCOL, "/ve", "/d", "URL:PGN Protocol", "/f"
            };
            // waitFor makes the reg calls run strictly in order; their exit codes are never
            // inspected.
            Runtime.getRuntime().exec(commands).waitFor();

            // Mark as URL Protocol
            Runtime.getRuntime().exec(new String[]{
                "reg", "add", "HKCU\\Software\\Classes\\" + PROTOCOL, "/v", "URL Protocol", "/d", "", "/f"
            }).waitFor();

            // Register command
            Runtime.getRuntime().exec(new String[]{
                "reg", "add", "HKCU\\Software\\Classes\\" + PROTOCOL + "\\shell\\open\\command",
                "/ve", "/d", "\"" + exePath + "\" \"%1\"", "/f"
            }).waitFor();

            log.info("Protocol {}:// registered → {}", PROTOCOL, exePath);
        } catch (Exception e) {
            log.warn("Failed to register {}:// protocol: {}", PROTOCOL, e.getMessage());
        }
    }

    /**
     * Parse a pgn:// URI into its components.
     * 
     * @return PgnUri with parsed fields, or null if invalid
     */
    public static PgnUri parse(String uri) {
        if (uri == null || !uri.startsWith("pgn://")) return null;

        String path = uri.substring("pgn://".length());
        String[] parts = path.split("/", 3);

        if (parts.length < 2) return null;

        String action = parts[0];
        String target = parts[1];
        String param = parts.length > 2 ? parts[2] : null;

        log.info("Parsed pgn:// URI: action={}, target={}, param={}", action, target, param);
        return new PgnUri(action, target, param);
    }

    /**
     * If the launcher exe isn't found, the current process command is used, unless that is the
     * java binary itself (a plain JVM, which cannot take a URL as its argument): then null.
     */
    private static String getExecutablePath() {
        // The launcher exe is expected one level above java.home
        String javaHome = System.getProperty("java.home");
        if (javaHome != null) {
            var appDir = Path.of(javaHome).getParent();
            var exe = appDir.resolve("PGN Client.exe");
            if (exe.toFile().exists()) return exe.toString();
        }

        // Fallback: use ProcessHandle
        return ProcessHandle.current().info().command()
                .filter(command -> !Path.of(command).getFileName().toString().toLowerCase().startsWith("java"))
                .orElse(null);
    }

    /**
     * Parsed pgn:// URI.
     */
    public record PgnUri(String action, String target, String param) {

        public boolean isInstallMod() {
            return "install".equals(action) && "mod".equals(target);
        }

        public boolean isJoinRoom() {
            return "join".equals(action) && "room".equals(target);
        }

        /**
         * Only the action is checked, because for profile URIs the username sits in target, not in
         * param.
         */
        public boolean isProfile() {
            return "profile".equals(action);
        }

        public String modSlug() {
            return isInstallMod() ? param : null;
        }

        public String roomId() {
            return isJoinRoom() ? param : null;
        }

        public String username() {
            return isProfile() ? target : null;
        }
    }
}
