/*
 * Request body sending the code and token strings under the keys code and token.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class LogInOtpVerifyBody {
    @SerializedName("code")
    public String code;
    @SerializedName("token")
    public String token;
}
