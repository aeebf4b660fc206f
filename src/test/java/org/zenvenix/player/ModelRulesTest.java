/*
 * Checks two model rules using objects built by Gson. The first is how User.getAppRole turns a
 * stored role and an app access list into a role for one app. The second is that TourPostTour and
 * User come back unchanged from a Parcel round trip. For the round trip, filled gives each
 * instance field a distinct value and roundTrip writes and reads the object through a Parcel. Both
 * objects are then compared as Gson JSON, so a field that the parcel code loses or swaps changes
 * the string.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvenix.player.restapi.model.Organization;
import org.zenvenix.player.restapi.model.TourPostTour;
import org.zenvenix.player.restapi.model.User;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/** User.getAppRole and the parcel round trips of TourPostTour and User. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    private final Gson gson = new Gson();

    private String role(String json, String appId) {
        User user = gson.fromJson(json, User.class);
        // The JSON only carries role, so original_role is copied from it before the app role is
        // asked for.
        user.setOriginal_role(user.getRole());
        return user.getAppRole(appId);
    }

    @Test
    public void appRole() {
        // An app_admin gets owner only when the app id is in app_access; another id, an empty list
        // or no list gives creator, a plain user stays user, and no role at all gives null.
        assertEquals("owner", role("{\"role\":\"app_admin\",\"app_access\":[\"501\",\"502\"]}", "502"));
        assertEquals("creator", role("{\"role\":\"app_admin\",\"app_access\":[\"501\"]}", "7"));
        assertEquals("creator", role("{\"role\":\"app_admin\",\"app_access\":[]}", "501"));
        assertEquals("creator", role("{\"role\":\"app_admin\"}", "501"));
        assertEquals("user", role("{\"role\":\"user\",\"app_access\":[\"501\"]}", "501"));
        assertNull(role("{}", "501"));
    }

    /** Gives every parcelled field of the object its own value. */
    private <T> T filled(Class<T> type) throws Exception {
        // Gson builds the object from an empty JSON object, so no constructor arguments are needed
        // and every field starts at its default.
        T object = gson.fromJson("{}", type);
        // n is raised before each non-static field, so the first gets 2 and the next 3, and a
        // String field gets its own name followed by that number.
        int n = 1;
        for (Field field : type.getDeclaredFields()) {
            // Static fields such as CREATOR are not part of the parcelled state.
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            n++;
            // Types not matched below keep Gson's default. A List other than appAccess gets one
            // element with step_id and video, parsed through the field's generic type so the
            // element class matches the declared one.
            if (field.getType() == String.class) field.set(object, field.getName() + n);
            else if (field.getType() == int.class) field.setInt(object, n);
            else if (field.getName().equals("appAccess")) field.set(object, Arrays.asList("501", "502"));
            else if (field.getType() == List.class) field.set(object, gson.fromJson("[{\"step_id\":\"s" + n + "\",\"video\":\"v" + n + "\"}]", field.getGenericType()));
            else if (field.getType() == Organization.class) field.set(object, gson.fromJson("{\"organization_id\":\"o" + n + "\"}", Organization.class));
        }
        return object;
    }

    private <T extends Parcelable> T roundTrip(T object, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        // Rewinding is required before reading; otherwise createFromParcel would start at the end
        // of the written data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void parcelRoundTrips() throws Exception {
        TourPostTour tour = filled(TourPostTour.class);
        // Comparing Gson JSON avoids depending on equals in the model classes.
        assertEquals(gson.toJson(tour), gson.toJson(roundTrip(tour, TourPostTour.CREATOR)));
        User user = filled(User.class);
        assertEquals(gson.toJson(user), gson.toJson(roundTrip(user, User.CREATOR)));
    }
}
