/*
 * Serializable wrapper holding a TourPostTour object in its tour field.
 */
package org.zenvenix.player.restapi.model;

import java.io.Serializable;

public class TourData implements Serializable {
    public TourPostTour tour;
}
