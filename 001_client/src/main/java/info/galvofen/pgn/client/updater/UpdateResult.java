/*
 * Carries the outcome of an update check as one of three statuses, together with the fields each
 * status uses. The factories build each case and leave unused fields null, false or 0.
 */
package info.galvofen.pgn.client.updater;

/**
 * Result of checking for client updates.
 */
public record UpdateResult(
    Status status,
    String currentVersion,
    String newVersion,
    boolean required,
    String downloadUrl,
    long downloadSize,
    // ZIP-based update
    String updateUrl,
    String updateChecksum,
    long updateSize,
    String error
) {
    public enum Status {
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        CHECK_FAILED
    }

    public static UpdateResult upToDate(String currentVersion) {
        return new UpdateResult(Status.UP_TO_DATE, currentVersion, null, false, null, 0, null, null, 0, null);
    }

    public static UpdateResult updateAvailable(String currentVersion, String newVersion,
                                               boolean required, String downloadUrl, long size,
                                               String updateUrl, String updateChecksum, long updateSize) {
        return new UpdateResult(Status.UPDATE_AVAILABLE, currentVersion, newVersion,
            required, downloadUrl, size, updateUrl, updateChecksum, updateSize, null);
    }

    public static UpdateResult checkFailed(String error) {
        return new UpdateResult(Status.CHECK_FAILED, null, null, false, null, 0, null, null, 0, error);
    }

    /**
     * Only UPDATE_AVAILABLE counts, so a failed check never reports an update.
     */
    public boolean hasUpdate() {
        return status == Status.UPDATE_AVAILABLE;
    }

    /**
     * A ZIP update also needs a non-blank updateUrl; an available update without one reports false
     * here while hasUpdate stays true.
     */
    public boolean hasZipUpdate() {
        return hasUpdate() && updateUrl != null && !updateUrl.isBlank();
    }
}
