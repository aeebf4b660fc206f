/*
 * Login request holding email_id, password, keep_login and token as public strings.
 */
package org.zenvenix.player.restapi.model;

public class LogInBody {
    public String email_id;
    public String password;
    public String keep_login;
    public String token;
}
