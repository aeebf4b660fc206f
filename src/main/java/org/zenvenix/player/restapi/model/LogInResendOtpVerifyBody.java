/*
 * Request body sending an email and a token string under the keys email and token.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class LogInResendOtpVerifyBody {
    @SerializedName("email")
    public String email;
    @SerializedName("token")
    public String token;
}
