/*
 * Runs one guide end to end: it is started from a tour notification on the host screen and played
 * over that screen, using Robolectric's main looper and the StandIn server. The test waits for the
 * notification dialog and taps its Guide Me view. It then takes the PlayerService intent that was
 * recorded and builds that service itself, because Robolectric records started services instead of
 * running them. The private helpers find the current step view by the tooltip tag in the host's
 * decor view. next clicks the step's Next button and drains the main looper, so the following step
 * or the end of the guide can be asserted right away.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.zenvenix.player.feature.PlayerService;
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.util.List;

import app.constants.AppConstants;
import example.HostActivity;

/** J7: the notification's Guide Me plays the tour's steps over the host screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideMeTest {
    private HostActivity host;

    /**
     * Returns null when no step view is attached, and the end of the test relies on that to see
     * that the guide closed.
     */
    private View step() {
        return host.getWindow().getDecorView().findViewWithTag(AppConstants.tooltipTag);
    }

    /**
     * Reads a TextView inside the current step and throws if no step is attached, so call it only
     * after waitFor has seen a step.
     */
    private String text(int id) {
        return ((TextView) step().findViewById(id)).getText().toString();
    }

    /**
     * Reads the visibility of the decor view's view with id 4989. It throws if that view is
     * absent, which is why the test first waits until findViewById(4989) returns it.
     */
    private int button() {
        return host.getWindow().getDecorView().findViewById(4989).getVisibility();
    }

    private void next() {
        step().findViewById(R.id.btn_guide_step_next).performClick();
        // Idling runs the work the click posted, so the next step, or the closing of the guide, is
        // in place before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guideMePlaysStepsOverTheHostScreen() throws Exception {
        host = StandIn.host(StandIn.KEY, StandIn.SECRET, false).get();
        Application app = RuntimeEnvironment.getApplication();
        // the notification shows, and the floating button is attached under it
        assertTrue(StandIn.waitFor(() -> {
            // The dialog fragment is looked up with its class name as the tag, and its view must
            // exist before the Guide Me view inside it can be clicked.
            Fragment dialog = host.getSupportFragmentManager().findFragmentByTag(IPSDKNotificationDialog.class.getName());
            return dialog != null && dialog.getView() != null && host.getWindow().getDecorView().findViewById(4989) != null;
        }));
        View dialogView = host.getSupportFragmentManager().findFragmentByTag(IPSDKNotificationDialog.class.getName()).requireView();
        dialogView.findViewById(R.id.tv_notification_preview_guideMe).performClick();

        // the steps are loaded and the player service is started in the foreground
        assertTrue(StandIn.waitFor(() -> shadowOf(app).peekNextStartedService() != null));
        // getNextStartedService consumes the intent peeked above, so it is read once and then
        // reused to build the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        // The status list stores each tour's entry as a JSON string, so the entry for "103" is
        // parsed a second time to read its status.
        assertEquals("dont_show_again", new JSONObject(new AppSessionManager(host).getNotificationStatusList()
                .getString("103")).getString("notificationStatus"));
        // create() is what runs the player here, because Robolectric only records the start
        // request; it is built from the recorded intent so the service sees the same extras.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, started).create();
        assertTrue(PlayerSDKUtils.Companion.getInstance().isPlayerServiceIsRunning());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // the play event arrives and the first step shows over the host, then Next walks the rest
        assertTrue(StandIn.waitFor(() -> step() != null));
        // By the time a step is attached, the notification dialog has been removed.
        assertNull(host.getSupportFragmentManager().findFragmentByTag(IPSDKNotificationDialog.class.getName()));
        assertEquals("Orders tab", text(R.id.tv_guide_step_title));
        assertEquals("Orders live here now", text(R.id.tv_guide_step_description));
        assertEquals("1/2", text(R.id.tv_guide_step_position));
        // While the guide plays, the view with id 4989 is hidden; the end of the test waits for it
        // to become visible again.
        assertEquals(View.GONE, button());
        next();
        assertEquals("Filter", text(R.id.tv_guide_step_title));
        assertEquals("Filter by status", text(R.id.tv_guide_step_description));
        assertEquals("2/2", text(R.id.tv_guide_step_position));
        assertTrue(PlayerSDKUtils.Companion.getInstance().isPlayerServiceIsRunning());
        // This click is on the last step (2/2), so it ends the guide instead of moving to another
        // step.
        next();

        // the last Next ends the guide: view gone, service stopped, one guide-play push stored
        assertNull(step());
        assertTrue(StandIn.waitFor(() -> button() == View.VISIBLE));
        assertFalse(PlayerSDKUtils.Companion.getInstance().isPlayerServiceIsRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The push is sent asynchronously, so its count is polled rather than read at once;
        // exactly one push is expected.
        assertTrue(StandIn.waitFor(() -> StandInServer.pushes().size() == 1));
        List<JsonObject> pushes = StandInServer.pushes();
        // Each stored push holds a payload array, and only the first element is checked.
        JsonObject payload = pushes.get(0).getAsJsonArray("payload").get(0).getAsJsonObject();
        assertEquals(AppConstants.miGuidePlayEvent, payload.get("event_type").getAsString());
        assertEquals("103", payload.getAsJsonObject("miscellaneous").get("guide_id").getAsString());
    }
}
