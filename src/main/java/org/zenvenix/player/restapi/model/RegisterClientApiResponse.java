package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the analytics client registration. On a "success" status, data holds the new client id.
 */
public class RegisterClientApiResponse {
    @SerializedName("status")
    private String status;
    @SerializedName("data")
    private RegisterClientApiData data;

    public String getStatus() {
        return status;
    }

    public RegisterClientApiData getData() {
        return data;
    }
}
