/*
 * Plain data holder that Jackson fills from JSON, skipping unknown fields; Lombok supplies
 * accessors, equality and toString.
 */
package info.galvofen.pgn.client.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Answer of GET /api/status.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerStatus {
    private String status;
    private String version;
    private int activeRooms;
}
