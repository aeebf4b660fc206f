/*
 * Gson model for a response carrying app_client_id; a missing key leaves the field null, and the
 * getter returns it unchanged.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class RegisterClientApiData {
    @SerializedName("app_client_id")
    private String appClientId;

    public String getAppClientId() {
        return appClientId;
    }

    public void setAppClientId(String appClientId) {
        this.appClientId = appClientId;
    }
}
