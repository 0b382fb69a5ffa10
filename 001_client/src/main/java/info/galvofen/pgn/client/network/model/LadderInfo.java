package info.galvofen.pgn.client.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A rated ladder from GET /api/ladders; gameId refers to GameInfo.id.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class LadderInfo {
    private long id;
    private long gameId;
    private String name;
    private boolean active;
}
