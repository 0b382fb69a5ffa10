/*
 * Holds client update metadata read from JSON, ignoring unknown fields, with Lombok generating the
 * other accessors.
 */
package info.galvofen.pgn.client.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientVersionInfo {
    private String version;
    private boolean required;
    private boolean mandatory;
    private String downloadUrl;
    private long size;
    private String updateUrl;
    private String updateChecksum;
    private long updateSize;

    /**
     * Either flag marks the update as required.
     */
    public boolean isRequired() {
        return required || mandatory;
    }
}
