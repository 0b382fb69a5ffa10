/*
 * Asks the API client for the offered client version and turns the answer into an UpdateResult: up
 * to date, update available with its download and update-package details, or check failed. check()
 * wraps the asynchronous call so that both an exception thrown while starting the request and a
 * failed future end as a check-failed result. Versions are compared only by their leading dotted
 * numbers, so suffixes such as -SNAPSHOT are ignored and equal numbers count as up to date.
 */
package info.galvofen.pgn.client.updater;

import info.galvofen.pgn.client.app.PgnClientApplication;
import info.galvofen.pgn.client.network.PgnApiClient;
import info.galvofen.pgn.client.network.model.ClientVersionInfo;

import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares the server's offered client version with APP_VERSION.
 */
public class UpdateChecker {

    private static final Logger log = LoggerFactory.getLogger(UpdateChecker.class);
    /** Leading dotted numbers, e.g. "1.2.3" of "1.2.3-SNAPSHOT". */
    private static final Pattern VERSION = Pattern.compile("^\\d+(\\.\\d+)*");

    private final PgnApiClient apiClient;

    public UpdateChecker(PgnApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Never completes exceptionally: any error becomes a CHECK_FAILED result.
     */
    public CompletableFuture<UpdateResult> check() {
        String current = PgnClientApplication.APP_VERSION;
        // Catches an exception that getClientVersion throws directly, before any future exists.
        try {
            return apiClient.getClientVersion()
                    .thenApply(info -> toResult(current, info))
                    .exceptionally(ex -> {
                        // A failure from an earlier stage can arrive wrapped in a
                        // CompletionException, so the cause carries the real message; a cause
                        // without a message is reported by its class name.
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        String message = cause.getMessage() != null
                                ? cause.getMessage() : cause.getClass().getSimpleName();
                        log.warn("Update check failed: {}", message);
                        return UpdateResult.checkFailed(message);
                    });
        } catch (Exception e) {
            log.warn("Update check failed: {}", e.getMessage());
            return CompletableFuture.completedFuture(UpdateResult.checkFailed(e.getMessage()));
        }
    }

    private UpdateResult toResult(String current, ClientVersionInfo info) {
        // A current version without numbers ("dev") is never offered an update.
        if (!isNewer(info.getVersion(), current)) {
            return UpdateResult.upToDate(current);
        }
        log.info("Update available: {} -> {} (required: {})", current, info.getVersion(), info.isRequired());
        return UpdateResult.updateAvailable(current, info.getVersion(), info.isRequired(),
                info.getDownloadUrl(), info.getSize(),
                info.getUpdateUrl(), info.getUpdateChecksum(), info.getUpdateSize());
    }

    /** True when both have dotted numbers and offered is higher; missing parts count as 0. */
    private static boolean isNewer(String offered, String current) {
        long[] a = parse(offered);
        long[] b = parse(current);
        if (a == null || b == null) return false;
        // Compares part by part up to the longer length: offered 1.10 against current 1.9.5 gives
        // 10 > 9, so true; 1.2 against 1.2.0 pads the missing part to 0, ends equal and gives
        // false.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0;
            long y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static long[] parse(String version) {
        if (version == null) return null;
        Matcher m = VERSION.matcher(version.trim());
        // A string without a leading digit, such as "dev" or "v1.2", gives null, which makes
        // isNewer false.
        if (!m.find()) return null;
        String[] parts = m.group().split("\\.");
        long[] numbers = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part beyond the long range throws NumberFormatException; inside check it ends as a
            // check-failed result.
            numbers[i] = Long.parseLong(parts[i]);
        }
        return numbers;
    }
}
