package info.galvofen.pgn.client.app;

/**
 * Environment configuration: local, beta, prod.
 * All URLs are derived from the active environment.
 */
public enum Environment {

    LOCAL("http://localhost:7021",  "ws://localhost:7021/ws",   "https://auth.client.example"),
    BETA ("https://beta.client.example", "wss://beta.client.example/ws", "https://auth.client.example"),
    PROD ("https://client.example",   "wss://client.example/ws",   "https://auth.client.example");

    private final String serverUrl;
    private final String wsUrl;
    private final String authIssuer;

    Environment(String serverUrl, String wsUrl, String authIssuer) {
        this.serverUrl = serverUrl;
        this.wsUrl = wsUrl;
        this.authIssuer = authIssuer;
    }

    public String getServerUrl() { return serverUrl; }
    public String getWsUrl() { return wsUrl; }
    public String getAuthIssuer() { return authIssuer; }

    /**
     * Get the downloads base URL.
     */
    public String getDownloadsBaseUrl() {
        return serverUrl + "/downloads";
    }

    /**
     * Parse environment from string. Defaults to BETA.
     */
    public static Environment fromString(String env) {
        if (env == null) return BETA;
        // Matching ignores case, so the stored name() values ("LOCAL", "PROD", "BETA") parse back
        // to the same constant.
        return switch (env.toLowerCase()) {
            case "local", "dev" -> LOCAL;
            case "prod", "production" -> PROD;
            default -> BETA;
        };
    }

    /**
     * Resolve from system property "pgn.env" or PGN_ENV environment variable.
     * Defaults to BETA.
     */
    public static Environment current() {
        // The system property wins. PGN_ENV is read every time but used only as the fallback
        // value.
        String env = System.getProperty("pgn.env",
                System.getenv().getOrDefault("PGN_ENV", "beta"));
        return fromString(env);
    }
}
