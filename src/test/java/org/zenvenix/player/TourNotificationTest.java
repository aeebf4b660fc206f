package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvenix.player.feature.PlayerService;
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog;
import org.zenvenix.player.restapi.model.Tour;
import org.zenvenix.player.restapi.model.TourSteps;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.util.List;

import app.floating.TourStepsHolder;
import app.tour.notification.TourNotificationHelper;
import example.HostActivity;

/** J4: the tour notification dialog on a host screen with overlay_guide tours routed to it. */
@RunWith(RobolectricTestRunner.class)
public class TourNotificationTest {
    /**
     * Built fresh for each test by setUp.
     */
    private HostActivity host;
    /**
     * Reads and writes the notification status list and the stored tours that the dialog and
     * helper use.
     */
    private AppSessionManager session;

    /**
     * Runs before each test, so every test starts from a newly built host screen that sees the
     * edited tour data.
     */
    @Before
    public void setUp() {
        StandIn.server();
        // Besides 103 (frequency 3), 101 becomes a plain notification and 105 a video notification.
        synchronized (StandInServer.class) {
            // The class lock is the one that StandInServer.handle holds while it routes a request,
            // so no reply is built from half-edited tours.
            for (JsonElement e : StandInServer.data().getAsJsonArray("tours")) {
                JsonObject tour = e.getAsJsonObject();
                String id = tour.get("tour_id").getAsString();
                if (id.equals("101") || id.equals("105")) {
                    tour.addProperty("tour_type", "mobile,overlay_guide");
                    // The string concatenation yields isVideoNotification true only for 105 and
                    // false for 101.
                    tour.getAsJsonObject("tour_settings").add("mobileNotificationSettings", JsonParser.parseString(
                            "{\"isAddedAsNotification\":true,\"isVideoNotification\":" + id.equals("105") + "}"));
                }
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra(HostActivity.KEY, StandIn.KEY).putExtra(HostActivity.SECRET, StandIn.SECRET);
        // setup() takes the activity through create, start and resume, so the screen is live when
        // the test begins.
        host = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
        session = new AppSessionManager(host);
    }

    private Fragment dialog() {
        // This is null whenever the dialog is not shown, because the fragment is looked up by the
        // dialog's class name as its tag.
        return host.getSupportFragmentManager().findFragmentByTag(IPSDKNotificationDialog.class.getName());
    }

    private View view(int id) {
        // requireView throws while the fragment has no view, so callers wait for getView() to be
        // non-null before using this.
        return dialog().requireView().findViewById(id);
    }

    private String title() {
        return ((TextView) view(R.id.tv_notification_preview_guide_title)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Idling the main looper runs any work the click posted, so the assertions after it see
        // the new state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject status(String tourId) throws Exception {
        // getString throws JSONException if the tour has no entry yet, so this is only called
        // after that tour has been answered.
        return new JSONObject(session.getNotificationStatusList().getString(tourId));
    }

    @Test
    public void notificationDialogWalksAnswersAndAutoStarts() throws Exception {
        // The first assertion also waits for the view, which title() and view() need.
        assertTrue(StandIn.waitFor(() -> dialog() != null && dialog().getView() != null));
        assertTrue(PlayerSDKUtils.Companion.getInstance().isNotificationEnabled());

        // three tours for this screen, in stored order; Next and Previous walk them
        assertEquals("Welcome tour", title());
        assertEquals(View.VISIBLE, view(R.id.tv_notification_preview_dont_show_again).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tv_notification_preview_guideMe).getVisibility());
        assertEquals(host.getString(R.string.player_string_watch_later),
                ((TextView) view(R.id.tv_notification_preview_watch_later)).getText().toString());
        // Previous on the first tour has nowhere to go and leaves it showing.
        click(R.id.ivNotificationPrevious);
        assertEquals("Welcome tour", title());
        click(R.id.ivNotificationNext);
        // frequency: no "don't show again", the watch-later button reads Close
        assertEquals("New order notice", title());
        assertEquals(View.GONE, view(R.id.tv_notification_preview_dont_show_again).getVisibility());
        assertEquals("Close", ((TextView) view(R.id.tv_notification_preview_watch_later)).getText().toString());
        click(R.id.ivNotificationNext);
        // video notification: a player prepared with the tour's video, Guide Me hidden
        assertEquals("Monthly report", title());
        PlayerView video = (PlayerView) view(R.id.exo_videoNotification_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, view(R.id.tv_notification_preview_guideMe).getVisibility());
        Player player = video.getPlayer();
        assertNotNull(player);
        assertTrue(player.getPlayWhenReady());
        assertTrue(player.getCurrentMediaItem().playbackProperties.uri.toString().contains("cdn/media/tour-105.mp4"));
        // Next on the last tour likewise stays put.
        click(R.id.ivNotificationNext);
        assertEquals("Monthly report", title());

        // Close on the frequency tour: counted, the previous tour shows
        click(R.id.ivNotificationPrevious);
        // On the frequency tour this button is Close. It records the tour as dont_show_again with
        // one display and falls back to the tour before it.
        click(R.id.tv_notification_preview_watch_later);
        assertEquals("Welcome tour", title());
        assertEquals("dont_show_again", status("103").getString("notificationStatus"));
        assertEquals(1, status("103").getInt("notificationDisplayCount"));
        // Watch later: due again five minutes from now
        long before = System.currentTimeMillis();
        click(R.id.tv_notification_preview_watch_later);
        long due = status("101").getLong("watchLaterTime");
        assertEquals("watch_later", status("101").getString("notificationStatus"));
        assertTrue(due >= before + 300_000 && due <= System.currentTimeMillis() + 300_000);
        assertEquals("Monthly report", title());
        // The player is kept here because the dialog and its view are gone after the next click,
        // and its playback thread is checked afterwards.
        ExoPlayer shown = (ExoPlayer) ((PlayerView) view(R.id.exo_videoNotification_view)).getPlayer();
        // Don't show again on the last tour closes the dialog and releases its video player
        click(R.id.tv_notification_preview_dont_show_again);
        assertEquals("dont_show_again", status("105").getString("notificationStatus"));
        assertTrue(StandIn.waitFor(() -> dialog() == null));
        assertFalse(IPSDKNotificationDialog.Companion.isDialogShowing());
        // The playback looper's thread ending is taken as proof that the player was released.
        assertTrue(StandIn.waitFor(() -> !shown.getPlaybackLooper().getThread().isAlive()));

        // next check: only the frequency tour (shown 1 of 3 times) is due
        assertTrue(TourNotificationHelper.INSTANCE.checkAndShowNotifications(host));
        assertTrue(StandIn.waitFor(() -> dialog() != null && dialog().getView() != null));
        assertEquals("New order notice", title());
        click(R.id.ivNotificationNext);
        assertEquals("New order notice", title());
        click(R.id.tv_notification_preview_watch_later);
        assertTrue(StandIn.waitFor(() -> dialog() == null));

        // auto-start: the guide plays at once, without showing the dialog
        List<Tour> tours = session.getTours();
        for (Tour tour : tours) {
            if (tour.tour_id.equals("103")) {
                tour.tour_settings = tour.tour_settings.replace("\"isAutoStartNotification\":false", "\"isAutoStartNotification\":true");
            }
        }
        session.saveTours(tours);
        // This makes sure no service was started earlier, so the service found below comes from
        // this check.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertTrue(TourNotificationHelper.INSTANCE.checkAndShowNotifications(host));
        assertTrue(StandIn.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null));
        // getNextStartedService consumes the intent, so a later peek does not see it again.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        // These are the steps handed over for the guide that auto-started.
        List<? extends TourSteps> steps = TourStepsHolder.steps;
        assertEquals(2, steps.size());
        assertEquals("Orders tab", steps.get(0).step_title);
        assertEquals("Filter", steps.get(1).step_title);
        assertTrue(StandIn.waitFor(() -> dialog() == null));
        // The count of 3 is the 1 asserted above plus the second dialog's Close and this
        // auto-start.
        assertEquals(3, status("103").getInt("notificationDisplayCount"));

        // auto-start offline: no guide plays and the hidden dialog closes, so the screen stays usable
        session.saveNotificationStatusList("{}");
        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device looks offline to the connectivity check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(TourNotificationHelper.INSTANCE.checkAndShowNotifications(host));
        // Runs the main-thread work that the check posted before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The count starts again from the emptied list, so this auto-start attempt counts as 1
        // even though no guide plays.
        assertEquals(1, status("103").getInt("notificationDisplayCount"));
        assertTrue(StandIn.waitFor(() -> dialog() == null));
        assertFalse(IPSDKNotificationDialog.Companion.isDialogShowing());
    }
}
