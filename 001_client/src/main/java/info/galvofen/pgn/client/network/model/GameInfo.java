package info.galvofen.pgn.client.network.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A game from GET /api/games; slug matches a local GameDefinition id where one exists.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GameInfo {
    private long id;
    private String slug;
    private String name;
    private String category;
    private int maxPlayers;
    private boolean available;

    /** Badge for games without a local definition: green when available, red otherwise. */
    @JsonIgnore
    public String getStatusIcon() {
        return available ? "🟢" : "🔴";
    }
}
