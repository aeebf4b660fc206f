/*
 * Checks TourNotificationHelper.checkAndShowNotifications against a single stored tour, varying
 * its type, its URL, its notification settings and its stored status. Each call of shown replaces
 * the session's tours with a single tour "7" and its status list with at most one entry, so no
 * case depends on an earlier one. The short overload uses an overlay_guide type and the current
 * activity's class name as the URL.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenvenix.player.restapi.model.Tour;
import org.zenvenix.player.util.AppSessionManager;

import java.util.Collections;

import app.tour.notification.TourNotificationHelper;

/** The rules that decide whether a stored tour gets a notification on a screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    /**
     * Turns the frequency check on with a frequency of 3; PLAIN only marks the tour as added as a
     * notification.
     */
    private static final String FREQUENCY = "{\"mobileNotificationSettings\":{\"isFrequencyEnabled\":true,\"frequencyNumber\":\"3\"}}";
    private static final String PLAIN = "{\"mobileNotificationSettings\":{\"isAddedAsNotification\":true}}";
    private Activity screen;
    private AppSessionManager session;

    private boolean shown(String type, String url, String settings, String status, int count, long watchLater) throws Exception {
        Tour tour = new Tour();
        tour.tour_id = "7";
        tour.tour_title = "Rule";
        tour.tour_type = type;
        tour.tour_url = url;
        tour.tour_settings = settings;
        session.saveTours(Collections.singletonList(tour));
        JSONObject statuses = new JSONObject();
        // A null status leaves the list empty, which is the case of a tour that was never
        // answered.
        if (status != null) {
            statuses.put("7", new JSONObject().put("tourId", "7").put("notificationStatus", status)
                    .put("notificationDisplayCount", count).put("watchLaterTime", watchLater).toString());
        }
        session.saveNotificationStatusList(statuses.toString());
        // The result says whether the helper shows a notification for this screen.
        return TourNotificationHelper.INSTANCE.checkAndShowNotifications(screen);
    }

    private boolean shown(String settings, String status, int count, long watchLater) throws Exception {
        return shown("mobile,overlay_guide", Activity.class.getName(), settings, status, count, watchLater);
    }

    @Test
    public void eligibility() throws Exception {
        StandIn.server();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        session = new AppSessionManager(screen);
        // watchLaterTime is set relative to now: 1000 ms earlier counts as passed, and 300000 ms
        // later counts as still waiting.
        long now = System.currentTimeMillis();

        assertEquals("no status", true, shown(PLAIN, null, 0, 0));
        // The tour's type must include overlay_guide and its URL must match the screen's class
        // name, or nothing is shown.
        assertEquals("not an overlay guide", false, shown("mobile", Activity.class.getName(), PLAIN, null, 0, 0));
        assertEquals("another screen", false, shown("mobile,overlay_guide", "example.Other", PLAIN, null, 0, 0));
        // With the frequency check on, dont_show_again still shows until the display count reaches
        // the frequency: a count of 2 below 3 shows, and a count of 3 does not.
        assertEquals("frequency: shown 2 of 3", true, shown(FREQUENCY, "dont_show_again", 2, 0));
        assertEquals("frequency: shown 3 of 3", false, shown(FREQUENCY, "dont_show_again", 3, 0));
        // A watch later time that has passed shows the tour even after its frequency count is
        // reached.
        assertEquals("frequency reached, watch later past", true, shown(FREQUENCY, "watch_later", 3, now - 1000));
        assertEquals("watch later past", true, shown(PLAIN, "watch_later", 1, now - 1000));
        assertEquals("watch later future", false, shown(PLAIN, "watch_later", 1, now + 300_000));
        assertEquals("don't show again", false, shown(PLAIN, "dont_show_again", 1, 0));
    }
}
