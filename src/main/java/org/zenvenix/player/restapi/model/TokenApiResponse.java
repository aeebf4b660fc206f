/*
 * Token response envelope; Gson matches the unannotated message and data fields on their field
 * names.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class TokenApiResponse {
    @SerializedName("error")
    public boolean error;

    @SerializedName("code")
    public int code;

    public String[] message;
    public TokenApiData data;
}
