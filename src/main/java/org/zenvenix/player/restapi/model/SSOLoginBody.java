/*
 * Request body holding a single team_url string, set directly by the caller.
 */
package org.zenvenix.player.restapi.model;

public class SSOLoginBody {
    public String team_url;
}
