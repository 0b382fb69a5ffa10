/*
 * Finds out whether the client sits behind NAT by sending one STUN binding request over UDP and
 * reading back the address the server saw. test() runs the whole exchange on a pool thread.
 * buildBindingRequest() makes the 20-byte header, the reply goes to parseMappedAddress(), and the
 * mapped address is compared with the socket's own local address and port. Every outcome,
 * including timeouts and errors, ends as a StunResult instead of an exceptionally completed
 * future.
 */
package info.galvofen.pgn.client.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STUN test: queries a STUN server for the public IP:port and compares it
 * with the local address to detect NAT.
 */
public class StunTester {

    private static final Logger log = LoggerFactory.getLogger(StunTester.class);
    private static final String STUN_SERVER = "203.0.113.10";
    private static final int STUN_PORT = 3478;
    private static final int TIMEOUT_MS = 5000;
    private static final int STUN_BINDING_REQUEST = 0x0001;
    private static final int STUN_MAGIC_COOKIE = 0x2112A442;

    /**
     * On failure the result has success false, a null publicIp, port 0 and rttMs -1. A reply with
     * no readable IPv4 address still counts as success, with publicIp "unknown".
     */
    public CompletableFuture<StunResult> test() {
        return CompletableFuture.supplyAsync(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(TIMEOUT_MS);

                byte[] request = buildBindingRequest();
                // The system property "pgn.stun.server" names another STUN host, like pgn.env in
                // Environment.current().
                InetAddress serverAddr = InetAddress.getByName(System.getProperty("pgn.stun.server", STUN_SERVER));
                // Connected, so the socket's local address below is the one the server sees
                // without NAT, not the wildcard address.
                socket.connect(serverAddr, STUN_PORT);

                // Send STUN binding request
                socket.send(new DatagramPacket(request, request.length, serverAddr, STUN_PORT));

                byte[] responseBuffer = new byte[512];
                DatagramPacket responsePacket = new DatagramPacket(responseBuffer, responseBuffer.length);
                // The measured time covers only the wait in receive(), which starts after send()
                // has returned.
                long startTime = System.currentTimeMillis();
                socket.receive(responsePacket);
                long rtt = System.currentTimeMillis() - startTime;

                MappedAddress mapped = parseMappedAddress(responsePacket.getData(), responsePacket.getLength());
                String localAddr = socket.getLocalAddress().getHostAddress();
                int localPort = socket.getLocalPort();

                String natType;
                if (mapped == null) {
                    natType = "Unknown (response parsed but no mapped address)";
                } else {
                    // Both IP and port must match, so a router that keeps the port but changes the
                    // address, or the reverse, still counts as NAT.
                    if (mapped.ip.equals(localAddr) && mapped.port == localPort) {
                        natType = "No NAT (Direct Connection)";
                    } else {
                        natType = "NAT Detected";
                    }
                }

                log.info("STUN test: {} — public {}:{}, local {}:{}, RTT {}ms",
                        natType, mapped != null ? mapped.ip : "?", mapped != null ? mapped.port : 0,
                        localAddr, localPort, rtt);

                return new StunResult(true, natType,
                        mapped != null ? mapped.ip : "unknown",
                        mapped != null ? mapped.port : 0, rtt);

            } catch (SocketTimeoutException | PortUnreachableException e) {
                // A connected socket learns of a closed port at once instead of timing out.
                log.warn("STUN test got no answer — server unreachable or UDP blocked");
                return new StunResult(false, "Failed: UDP blocked or server unreachable", null, 0, -1);
            } catch (Exception e) {
                log.error("STUN test failed: {}", e.getMessage());
                return new StunResult(false, "Failed: " + e.getMessage(), null, 0, -1);
            }
        });
    }

    /**
     * Builds a 20-byte header: the message type, a body length of 0 because no attributes follow,
     * the magic cookie, then three random ints that fill the 12-byte transaction ID.
     */
    private byte[] buildBindingRequest() {
        ByteBuffer buf = ByteBuffer.allocate(20);
        buf.putShort((short) STUN_BINDING_REQUEST);
        buf.putShort((short) 0);
        buf.putInt(STUN_MAGIC_COOKIE);
        for (int i = 0; i < 3; i++) {
            buf.putInt((int) (Math.random() * Integer.MAX_VALUE));
        }
        return buf.array();
    }

    private MappedAddress parseMappedAddress(byte[] data, int length) {
        // A reply shorter than the fixed 20-byte header cannot hold any attributes.
        if (length < 20) return null;

        int offset = 20;
        // Each step needs room for a 4-byte attribute header, so a truncated tail ends the loop
        // and returns null.
        while (offset + 4 <= length) {
            int attrType = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
            int attrLen = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
            offset += 4;
            // Handles XOR-MAPPED-ADDRESS (0x0020) and the older plain MAPPED-ADDRESS (0x0001). The
            // first one found with the IPv4 family wins, and other attributes and families are
            // skipped.
            if ((attrType == 0x0020 || attrType == 0x0001) && attrLen >= 8) {
                int family = (data[offset + 1] & 0xFF);
                if (family == 0x01) {
                    int port, ip1, ip2, ip3, ip4;
                    if (attrType == 0x0020) {
                        // In the XOR form the port is masked with the cookie's top 16 bits and
                        // each IPv4 byte with one cookie byte. For example, port bytes 0x3FF5 ^
                        // 0x2112 = 0x1EE7 = 7911, and a first address byte 0xE1 ^ 0x21 = 192.
                        port = (((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF)) ^ 0x2112;
                        ip1 = (data[offset + 4] & 0xFF) ^ 0x21;
                        ip2 = (data[offset + 5] & 0xFF) ^ 0x12;
                        ip3 = (data[offset + 6] & 0xFF) ^ 0xA4;
                        ip4 = (data[offset + 7] & 0xFF) ^ 0x42;
                    } else {
                        port = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
                        ip1 = data[offset + 4] & 0xFF;
                        ip2 = data[offset + 5] & 0xFF;
                        ip3 = data[offset + 6] & 0xFF;
                        ip4 = data[offset + 7] & 0xFF;
                    }
                    String ip = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
                    return new MappedAddress(ip, port);
                }
            }
            offset += attrLen;
            // Attribute values are padded to 4-byte boundaries, so an attrLen of 5 advances 5 + 3
            // = 8 bytes to the next header.
            if (attrLen % 4 != 0) offset += 4 - (attrLen % 4);
        }
        return null;
    }

    private record MappedAddress(String ip, int port) {}

    public record StunResult(boolean success, String natType, String publicIp, int publicPort, long rttMs) {}
}
