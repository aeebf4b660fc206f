/*
 * Gson request model carrying a single app_client_id; the setter stores whatever it receives, and
 * Gson's default settings leave a null value out of the JSON.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class ClientSecretBody {
    @SerializedName("app_client_id")
    private String appClientId;

    public String getAppClientId() {
        return appClientId;
    }

    public void setAppClientId(String appClientId) {
        this.appClientId = appClientId;
    }

}
