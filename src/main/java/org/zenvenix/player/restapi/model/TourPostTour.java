/*
 * Carries one tour record as public fields and moves it between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel form a matched pair, and CREATOR hands
 * incoming Parcel data to that constructor. Apart from the int tour_id and the two lists, every
 * value is held as a String, including flags, dates and counts, so callers parse them as needed.
 */
package org.zenvenix.player.restapi.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TourPostTour implements Parcelable {
    /**
     * The only numeric field; it is written with writeInt, so it can't be null and is 0 when
     * unset.
     */
    public int tour_id;
    public String category_id, user_id, organization_id, tour_title, tour_description;
    public String tour_image, tour_thumbnail, tour_type, tour_settings, tour_url, tour_order;
    public String is_private, is_published, is_active, creation_date, modification_date, application_id, is_locked;
    public String creator_id, image_path, thumbnail_path, user_first_name, user_last_name;
    public String user_email, category_title, step_count;
    public String image_url, thumbnail_url, type, app_name;
    /**
     * Elements are written through writeList, which stores each TourSteps by Java serialization
     * because that class is Serializable.
     */
    public List<TourSteps> steps;
    public List<TourMediaFile> media_files;
    /**
     * Reads tour_id as an int first, then the 30 string fields and the steps and media_files lists
     * in exactly the order writeToParcel writes them. A new field has to go in at the same position
     * in both methods. Otherwise every later value lands in the wrong field.
     */
    public TourPostTour(Parcel parcel) {
        tour_id = parcel.readInt();
        category_id = parcel.readString();
        user_id = parcel.readString();
        organization_id = parcel.readString();
        tour_title = parcel.readString();
        tour_description = parcel.readString();
        tour_image = parcel.readString();
        tour_thumbnail = parcel.readString();
        tour_type = parcel.readString();
        tour_settings = parcel.readString();
        tour_url = parcel.readString();
        tour_order = parcel.readString();
        is_private = parcel.readString();
        is_published = parcel.readString();
        is_active = parcel.readString();
        creation_date = parcel.readString();
        modification_date = parcel.readString();
        application_id = parcel.readString();
        is_locked = parcel.readString();
        creator_id = parcel.readString();
        image_path = parcel.readString();
        thumbnail_path = parcel.readString();
        user_first_name = parcel.readString();
        user_last_name = parcel.readString();
        user_email = parcel.readString();
        category_title = parcel.readString();
        step_count = parcel.readString();
        image_url = parcel.readString();
        thumbnail_url = parcel.readString();
        type = parcel.readString();
        app_name = parcel.readString();
        // The class loader given here lets the Parcel resolve the element classes stored by
        // writeList; a null list written there reads back as null, not as an empty list.
        steps = parcel.readArrayList(TourSteps.class.getClassLoader());
        media_files = parcel.readArrayList(TourMediaFile.class.getClassLoader());
    }

    /**
     * Android looks up this exact static field by name to rebuild instances, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<TourPostTour> CREATOR = new Creator<TourPostTour>() {
        @Override
        public TourPostTour createFromParcel(Parcel in) {
            return new TourPostTour(in);
        }

        @Override
        public TourPostTour[] newArray(int size) {
            return new TourPostTour[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order the Parcel constructor reads: the int first, then the 30
        // strings, then both lists.
        dest.writeInt(tour_id);
dest.writeString(category_id);
dest.writeString(user_id);
dest.writeString(organization_id);
dest.writeString(tour_title);
dest.writeString(tour_description);
dest.writeString(tour_image);
dest.writeString(tour_thumbnail);
dest.writeString(tour_type);
dest.writeString(tour_settings);
dest.writeString(tour_url);
dest.writeString(tour_order);
dest.writeString(is_private);
dest.writeString(is_published);
dest.writeString(is_active);
dest.writeString(creation_date);
dest.writeString(modification_date);
dest.writeString(application_id);
dest.writeString(is_locked);
dest.writeString(creator_id);
dest.writeString(image_path);
dest.writeString(thumbnail_path);
dest.writeString(user_first_name);
dest.writeString(user_last_name);
dest.writeString(user_email);
dest.writeString(category_title);
dest.writeString(step_count);
dest.writeString(image_url);
dest.writeString(thumbnail_url);
dest.writeString(type);
        dest.writeString(app_name);
        // The lists go last, matching the two readArrayList calls at the end of the constructor.
        dest.writeList(steps);
        dest.writeList(media_files);
    }
}
