/*
 * Login result data pairing a User with the token string.
 */
package org.zenvenix.player.restapi.model;

import com.google.gson.annotations.SerializedName;

public class LogInData {
    public User user;
    @SerializedName("token")
    public String token;
}
