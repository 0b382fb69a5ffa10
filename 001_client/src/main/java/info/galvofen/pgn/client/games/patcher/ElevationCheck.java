package info.galvofen.pgn.client.games.patcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Tells whether PGN can write into a game folder without administrator rights.
 */
public final class ElevationCheck {

    private ElevationCheck() {}

    /**
     * @return true when no file can be created in the folder
     */
    public static boolean cannotWriteTo(Path dir) {
        Path probe;
        try {
            probe = Files.createTempFile(dir, ".pgn-write-test", ".tmp");
        } catch (IOException e) {
            return true;
        }
        try {
            Files.deleteIfExists(probe);
        } catch (IOException ignored) {
            // the file could be created, which is all that is asked
        }
        return false;
    }
}
