package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the client secret request. On a "success" status, data holds the secret.
 */
public class ClientSecretApiResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("data")
    private ClientSecretApiData data;

    public String getStatus() {
        return status;
    }

    public ClientSecretApiData getData() {
        return data;
    }
}
