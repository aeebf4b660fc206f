/*
 * Serializable response envelope: error flag, code, message array and a TourData payload.
 */
package org.zenvenix.player.restapi.model;

import java.io.Serializable;

public class TourApiResponse implements Serializable {
    public boolean error;
    public int code;
    public String[] message;
    public TourData data;
}
