/*
 * Holds the client's environment name, server, WebSocket and auth issuer URLs and client id,
 * stored as pretty-printed JSON in a .pgn folder under the user's home directory. Each new
 * instance is filled from Environment.current(), and Jackson builds loaded objects through that
 * same constructor, so a field missing from the file keeps its environment default and unknown
 * properties are ignored. load reads the file when present and otherwise writes the defaults
 * through save.
 */
package info.galvofen.pgn.client.app;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client configuration loaded from ~/.pgn/config.json.
 * Defaults are taken from the current Environment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class ClientConfig {

    private static final Logger log = LoggerFactory.getLogger(ClientConfig.class);
    private static final Path CONFIG_DIR = Path.of(System.getProperty("user.home"), ".pgn");
    private static final Path CONFIG_FILE = CONFIG_DIR.resolve("config.json");

    private String environment;
    private String serverUrl;
    private String wsUrl;
    private String authIssuer;
    private String clientId = "YOUR_CLIENT_ID";

    public ClientConfig() {
        applyEnvironment(Environment.current());
    }

    private void applyEnvironment(Environment env) {
        // Stores the enum constant name, e.g. BETA, which getEnv lowercases again, so it
        // round-trips.
        this.environment = env.name();
        this.serverUrl = env.getServerUrl();
        this.wsUrl = env.getWsUrl();
        this.authIssuer = env.getAuthIssuer();
    }

    /**
     * Jackson also writes this getter out as an env property; on reading it is skipped through
     * ignoreUnknown because there is no setter.
     */
    public Environment getEnv() {
        // An unrecognised name, e.g. staging, resolves to BETA even though the stored URLs stay as
        // they are.
        return Environment.fromString(environment);
    }

    /**
     * If the file is missing, fresh defaults are written; an unreadable one is left as it is and
     * the defaults are only used.
     */
    public static ClientConfig load() {
        if (Files.exists(CONFIG_FILE)) {
            try {
                ClientConfig config = new ObjectMapper()
                        .readValue(CONFIG_FILE.toFile(), ClientConfig.class);
                log.info("Config loaded from {} (env: {})", CONFIG_FILE, config.getEnvironment());
                return config;
            } catch (IOException e) {
                log.warn("Failed to load config, using defaults: {}", e.getMessage());
                return new ClientConfig();
            }
        }
        ClientConfig config = new ClientConfig();
        config.save();
        return config;
    }

    public void save() {
        try {
            Files.createDirectories(CONFIG_DIR);
            new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(CONFIG_FILE.toFile(), this);
            log.info("Config saved to {}", CONFIG_FILE);
        } catch (IOException e) {
            log.warn("Failed to save config: {}", e.getMessage());
        }
    }
}
