/*
 * Holds one game's patch catalogue as Jackson reads it from JSON, skipping unknown fields, with
 * Lombok generating the accessors, equals and hashCode. Each PatchVersion describes one
 * downloadable build.
 */
package info.galvofen.pgn.client.games.patcher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PatchInfo {
    private String game;
    private int totalVersions;
    private List<PatchVersion> versions;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PatchVersion {
        private int id;
        private String gameVersion;
        private String pgnVersion;
        private String codename;
        private String description;
        private String status;
        private Double packageSizeMb;
        private String exeCrc32;
        private String displayName;
        private String downloadUrl;
        private Long fileSizeBytes;

        /**
         * Overrides the Lombok getter so a blank or missing displayName falls back to codename and
         * version, e.g. "Alpha" and "1.3" give "Alpha v1.3" (a null part prints as "null");
         * PatchManager uses this value as the install folder key.
         */
        public String getDisplayName() {
            if (displayName != null && !displayName.isBlank()) return displayName;
            return codename + " v" + gameVersion;
        }
    }
}
