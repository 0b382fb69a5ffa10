/*
 * Builds a diagnostic report that first records DirectPlay's status and then an entry for each
 * game in GameDefinition.all(). Each game entry says whether it was detected and whether its
 * installation verifies. Items come back in that order as name, status and detail, wrapped in a
 * report that sums them up.
 */
package info.galvofen.pgn.client.games.patcher;

import info.galvofen.pgn.client.games.launcher.GameDefinition;
import info.galvofen.pgn.client.games.launcher.GameDetector;
import info.galvofen.pgn.client.games.launcher.GameRegistry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System diagnostics — checks DirectPlay and game detection.
 */
public class SystemDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(SystemDiagnostics.class);

    /**
     * Each diagnostics instance creates and keeps its own registry and detectors.
     */
    private final GameRegistry gameRegistry = new GameRegistry();
    private final DirectPlayDetector directPlayDetector = new DirectPlayDetector();
    private final GameDetector gameDetector = new GameDetector();

    /**
     * Run full diagnostic and return a report.
     */
    public DiagnosticReport runFull() {
        List<DiagnosticItem> results = new ArrayList<>();

        // DirectPlay
        var dpStatus = directPlayDetector.detect();
        // functional() alone decides between PASS and FAIL, and the detector's message becomes the
        // detail.
        results.add(new DiagnosticItem("DirectPlay",
            dpStatus.functional() ? Status.PASS : Status.FAIL,
            dpStatus.message()));

        // Game detection for each supported title
        for (var game : GameDefinition.all()) {
            // An empty result gives NOT_FOUND. A found path that fails verifyInstallation gives
            // WARN, not FAIL.
            var install = gameRegistry.detectAndRegister(game);
            if (install.isPresent()) {
                // Verify installation
                boolean verified = gameDetector.verifyInstallation(game, Path.of(install.get().getPath()));
                results.add(new DiagnosticItem(game.name(),
                    verified ? Status.PASS : Status.WARN,
                    verified ? "Found at " + install.get().getPath() : "Found but verification failed at " + install.get().getPath()));
            } else {
                results.add(new DiagnosticItem(game.name(),
                    Status.NOT_FOUND,
                    "Not installed or not detected"));
            }
        }

        return new DiagnosticReport(results);
    }

    public enum Status { PASS, WARN, FAIL, NOT_FOUND }

    public record DiagnosticItem(String name, Status status, String detail) {}

    public record DiagnosticReport(List<DiagnosticItem> items) {
        public boolean allPassed() {
            // Only FAIL items make this false. WARN and NOT_FOUND still count as passed, so a
            // machine with no games found passes as long as DirectPlay works.
            return items.stream().noneMatch(i -> i.status == Status.FAIL);
        }
    }
}
