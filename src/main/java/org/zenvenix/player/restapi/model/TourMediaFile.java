/*
 * Serializable holder of four media strings: video, pdf, ppt and gify.
 */
package org.zenvenix.player.restapi.model;

import java.io.Serializable;

public class TourMediaFile implements Serializable {

    public String video;

    public String pdf;

    public String ppt;

    public String gify;


}
