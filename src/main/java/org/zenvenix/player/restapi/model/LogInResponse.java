/*
 * Login response envelope: an error flag, numeric code, message array and LogInData payload.
 */
package org.zenvenix.player.restapi.model;

public class LogInResponse {
    public boolean error;
    public int code;
    public String[] message;
    public LogInData data;
}
