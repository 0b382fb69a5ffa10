package info.galvofen.pgn.client.network;

import info.galvofen.pgn.client.settings.UserSettings;

import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attempts to create a UDP port mapping on the local router via UPnP.
 * This allows incoming UDP connections without manual port forwarding.
 */
public class UPnPService {

    private static final Logger log = LoggerFactory.getLogger(UPnPService.class);
    private static final int DEFAULT_PORT = 27000;
    private static final String PROTOCOL = "UDP";
    private static final String DESCRIPTION = "PGN Gaming";
    private static final int DISCOVER_TIMEOUT_MS = 5000;

    private GatewayDevice gateway;
    private boolean portMapped = false;
    /**
     * The port of the last successful mapping, which is the one cleanup() removes.
     */
    private int mappedPort = DEFAULT_PORT;

    /**
     * Try to discover the UPnP gateway device and create a UDP port mapping.
     *
     * @param settings The user settings (for NAT port configuration)
     * @return CompletableFuture with a UPnPResult describing what happened
     */
    public CompletableFuture<UPnPResult> setup(UserSettings settings) {
        return CompletableFuture.supplyAsync(() -> {
            // Kept in mappedPort only once mapped, so a failed setup leaves the port that
            // cleanup() removes as it was.
            int port = settings.getNatPort();
            try {
                // Discover the gateway device
                GatewayDiscover discover = new GatewayDiscover();
                discover.setTimeout(DISCOVER_TIMEOUT_MS);
                discover.discover();

                // Set to null when no gateway is found, which makes cleanup() a no-op.
                gateway = discover.getValidGateway();
                if (gateway == null) {
                    log.info("UPnP: No gateway found (UPnP not available or disabled on router)");
                    return new UPnPResult(false, "No UPnP gateway found", null, 0);
                }

                // Get local address for port mapping
                InetAddress localAddress = gateway.getLocalAddress();
                String externalIP = gateway.getExternalIPAddress();
                log.info("UPnP: Gateway found — {} ({}), external IP: {}",
                        gateway.getFriendlyName(), gateway.getModelName(), externalIP);

                // Create port mapping
                boolean mapped = gateway.addPortMapping(port, port,
                        localAddress.getHostAddress(), PROTOCOL, DESCRIPTION);

                if (mapped) {
                    // Set only on success, so cleanup() removes only a mapping this instance
                    // created.
                    portMapped = true;
                    mappedPort = port;
                    log.info("UPnP: Port {} {} mapped successfully", mappedPort, PROTOCOL);
                    return new UPnPResult(true,
                            "Port " + mappedPort + " opened via UPnP",
                            externalIP, mappedPort);
                } else {
                    log.warn("UPnP: Port mapping failed (port may already be in use)");
                    // Even on failure the external IP is reported if the gateway gave one, with
                    // port 0.
                    return new UPnPResult(false,
                            "Port mapping failed",
                            externalIP, 0);
                }

            } catch (Exception e) {
                log.warn("UPnP: Discovery failed — {}", e.getMessage());
                return new UPnPResult(false, "UPnP error: " + e.getMessage(), null, 0);
            }
        });
    }

    /**
     * Remove the UPnP port mapping, if one was created.
     */
    public void cleanup() {
        if (gateway != null && portMapped) {
            try {
                gateway.deletePortMapping(mappedPort, PROTOCOL);
                log.info("UPnP: Port {} {} mapping removed", mappedPort, PROTOCOL);
                // Cleared only after a successful delete. If the delete throws, the mapping stays
                // marked and cleanup() can be retried.
                portMapped = false;
            } catch (Exception e) {
                log.warn("UPnP: Failed to remove port mapping — {}", e.getMessage());
            }
        }
    }

    public boolean isPortMapped() {
        return portMapped;
    }

    public String getGatewayName() {
        // Returns "None" before setup() has run or when no gateway was found.
        return gateway != null ? gateway.getFriendlyName() : "None";
    }

    public record UPnPResult(boolean success, String message, String externalIP, int port) {}
}
