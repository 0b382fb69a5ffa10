// Stand-in for the auth issuer's tokens: HS256 JWTs signed with a key made at startup, and refresh tokens.
package info.galvofen.pgn.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Tokens {

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final ObjectMapper mapper = new ObjectMapper();
    private final byte[] key = new byte[32];
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final long tokenSeconds;

    public Tokens(@Value("${pgn.stubs.token-seconds:3600}") long tokenSeconds) {
        this.tokenSeconds = tokenSeconds;
        new SecureRandom().nextBytes(key);
    }

    /** A signed access token for the user. */
    public String issue(Data.User user) {
        try {
            Map<String, Object> claims = new LinkedHashMap<>();
            claims.put("sub", user.id());
            claims.put("email", user.email());
            claims.put("preferred_username", user.username());
            claims.put("pgn_username", user.username());
            claims.put("iat", Instant.now().getEpochSecond());
            claims.put("exp", Instant.now().getEpochSecond() + tokenSeconds);
            String head = B64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
            String body = B64.encodeToString(mapper.writeValueAsBytes(claims));
            return head + "." + body + "." + B64.encodeToString(sign(head + "." + body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user id (sub) of a well-signed, unexpired token, else null. */
    public String verify(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length != 3
                    || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            JsonNode claims = mapper.readTree(Base64.getUrlDecoder().decode(parts[1]));
            return claims.path("exp").asLong() > Instant.now().getEpochSecond() ? claims.path("sub").asText(null) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The user id from an "Authorization: Bearer ..." value, else null. */
    public String fromBearer(String header) {
        return header != null && header.startsWith("Bearer ") ? verify(header.substring(7).trim()) : null;
    }

    public String newRefreshToken(String userId) {
        String token = UUID.randomUUID().toString();
        refreshTokens.put(token, userId);
        return token;
    }

    /** Consumes a refresh token: its user id, or null when unknown. */
    public String useRefreshToken(String token) {
        return token == null ? null : refreshTokens.remove(token);
    }

    private byte[] sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
}
