/*
 * Holds one login or refresh result; idToken stays null as built by AuthService.
 */
package info.galvofen.pgn.client.auth;

import java.time.Instant;

public record TokenInfo(
        String accessToken,
        String refreshToken,
        String idToken,
        Instant expiresAt,
        UserInfo userInfo
) {}
