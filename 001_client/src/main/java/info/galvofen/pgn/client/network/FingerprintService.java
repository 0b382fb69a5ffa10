package info.galvofen.pgn.client.network;

import info.galvofen.pgn.client.app.PgnClientApplication;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Values for the X-PGN-Version and X-PGN-Fingerprint headers.
 */
public final class FingerprintService {

    private static volatile String fingerprint;

    private FingerprintService() {}

    /** The client's APP_VERSION ("dev" outside a versioned JAR). */
    public static String getVersion() {
        return PgnClientApplication.APP_VERSION;
    }

    /**
     * SHA-256 hex of host name, OS user, OS name and architecture: the same on every start for
     * this user on this machine. Computed once.
     */
    public static String getFingerprint() {
        if (fingerprint == null) {
            String material = hostName() + "|" + System.getProperty("user.name") + "|"
                    + System.getProperty("os.name") + "|" + System.getProperty("os.arch");
            try {
                fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(material.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException("SHA-256 not available", e);
            }
        }
        return fingerprint;
    }

    /** This machine's name, as Windows or the network names it. */
    public static String hostName() {
        String name = System.getenv("COMPUTERNAME");
        if (name != null) return name;
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "unknown";
        }
    }
}
