/*
 * Token payload holding refreshtoken and accesstoken strings as public fields.
 */
package org.zenvenix.player.restapi.model;

public class TokenApiData {
    public String refreshtoken;
    public String accesstoken;
}
