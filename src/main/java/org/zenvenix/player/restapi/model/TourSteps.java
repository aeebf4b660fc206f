/*
 * Holds one step of a tour as public String fields, and is Serializable so TourPostTour can put a
 * list of steps in a Parcel.
 */
package org.zenvenix.player.restapi.model;

import java.io.Serializable;

public class TourSteps implements Serializable {
    public String tour_id, step_id, step_order, step_screen, step_type, step_video, step_image;
    public String step_description, step_title, step_settings, step_video_url;
    public String step_audio, step_audio_text, application_id, screen_url, image_url, image_path;
}
