/*
 * Gson model for a response carrying app_client_secret; a missing key leaves the field null, and
 * the getter returns it unchanged.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class ClientSecretApiData {
    @SerializedName("app_client_secret")
    private String appClientSecret;

    public String getAppClientSecret() {
        return appClientSecret;
    }

    public void setAppClientSecret(String appClientSecret) {
        this.appClientSecret = appClientSecret;
    }
}
