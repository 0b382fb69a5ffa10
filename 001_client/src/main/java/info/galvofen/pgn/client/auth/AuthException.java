/*
 * Unchecked exception whose message describes a login rejection for the user.
 */
package info.galvofen.pgn.client.auth;

public class AuthException extends RuntimeException {
    public AuthException(String message) {
        super(message);
    }
}
