/*
 * Holds one game installation record as a Lombok-generated bean that Jackson fills from JSON,
 * skipping any unrecognised fields.
 */
package info.galvofen.pgn.client.games.launcher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GameInstallation {

	private String gameId;
	private String path;
	private String version;
	/**
	 * A primitive, so it stays false when the JSON omits it.
	 */
	private boolean patchInstalled;
	private String patchVersion;
	private String source;
	private Instant lastVerified;
}
