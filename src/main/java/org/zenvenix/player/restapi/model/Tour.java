/*
 * Tour record with public string fields for identifiers, titles, image and thumbnail paths, URLs
 * and flags, plus a list of TourSteps. It is Serializable, so it can be written with Java
 * serialization, which also needs every object in steps to be serializable.
 */
package org.zenvenix.player.restapi.model;

import java.io.Serializable;
import java.util.List;

public class Tour implements Serializable {

    public String tour_id;

    public String category_id;

    public String user_id;

    public String organization_id;

    public String tour_title;

    public String tour_description;

    public String tour_image;

    public String tour_thumbnail;

    public String tour_type;

    public String tour_settings;

    public String tour_url;

    public String tour_order;

    public String is_private;

    public String is_published;

    public String is_active;

    public String creation_date;

    public String modification_date;

    public String application_id;

    public String is_locked;

    public String creator_id;

    public String image_path;

    public String thumbnail_path;

    public String user_first_name;

    public String user_last_name;

    public String user_email;

    public String category_title;

    public String step_count;

    public String image_url;

    public String thumbnail_url;

    public String type;

    public String app_name;

    public String video_url;

    public String notificationStatus;

    public List<TourSteps> steps;


    /**
     * Uppercases tour_title with the default locale, so the result can differ by locale; "intro"
     * becomes "INTRO" under English. A null title throws NullPointerException.
     */
    public String getUpperCaseTitle() {
        return tour_title.toUpperCase();
    }
}
