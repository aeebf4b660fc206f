/*
 * Runs the notification list reached from the home activity's Notification menu and checks which
 * tours each of its two tabs lists. The result depends on the stored notification statuses, on a
 * tour's frequency setting, and on Show again. Before the host starts, the StandIn server's tour
 * data is changed so that tour 105 has a frequency of 2. Then the statuses are saved straight into
 * the session, and the home activity is opened. rows reads the titles of the list's attached rows
 * after the main looper runs for 100 ms, and tap clicks and waits the same way.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity;
import org.zenvenix.player.feature.notification.view.NotificationListFragment;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.util.ArrayList;
import java.util.List;

import example.HostActivity;

/** J9: the notification list (Notification menu of the home screen) with its two tabs. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {
    private View screen;

    private List<String> rows() {
        // Advancing the looper by 100 ms lets delayed list updates land before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        List<String> titles = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.rvNotificationList);
        // A hidden list means an empty tab, so an empty list is returned and compared with
        // List.of().
        if (list.getVisibility() != View.VISIBLE) return titles;
        // Only the child views currently attached are read, so rows outside the laid-out area
        // would not appear here.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvNotificationView_title)).getText().toString());
        }
        return titles;
    }

    private void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    @Test
    public void tabsFrequencyAndShowAgain() throws Exception {
        StandIn.server();
        // 105 gets a frequency of 2 (103 has 3)
        synchronized (StandInServer.class) {
            for (JsonElement e : StandInServer.data().getAsJsonArray("tours")) {
                JsonObject tour = e.getAsJsonObject();
                if (tour.get("tour_id").getAsString().equals("105")) {
                    tour.getAsJsonObject("tour_settings").add("mobileNotificationSettings",
                            JsonParser.parseString("{\"isFrequencyEnabled\":true,\"frequencyNumber\":\"2\"}"));
                }
            }
        }
        // The host must start after the edit, so that the tours the SDK fetches include the new
        // frequency for 105.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(HostActivity.class, new Intent(app, HostActivity.class)
                .putExtra(HostActivity.KEY, StandIn.KEY).putExtra(HostActivity.SECRET, StandIn.SECRET)).setup();
        AppSessionManager session = new AppSessionManager(app);
        // Waits until all six tours are stored, so the statuses saved next refer to tours the list
        // can find.
        assertTrue(StandIn.waitFor(() -> session.getTours() != null && session.getTours().size() == 6));
        // answers given earlier in tour notifications
        JSONObject statuses = new JSONObject();
        // Each row holds a tour id, a notification status and a display count.
        String[][] answers = {{"101", "watch_later", "1"}, {"102", "dont_show_again", "1"},
                {"103", "dont_show_again", "2"}, {"105", "watch_later", "2"}};
        for (String[] a : answers) {
            // Each entry is stored as a string inside the outer JSON object, in the same form the
            // status list is read back elsewhere.
            statuses.put(a[0], new JSONObject().put("tourId", a[0]).put("notificationStatus", a[1])
                    .put("notificationDisplayCount", Integer.parseInt(a[2])).toString());
        }
        session.saveNotificationStatusList(statuses.toString());
        session.saveCurrentScreen(HostActivity.class.getName());
        IPSDKPlayerHomeActivity home = Robolectric.buildActivity(IPSDKPlayerHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = home.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.toolbar);
        // Performs the menu item's action directly instead of clicking a toolbar view.
        toolbar.getMenu().performIdentifierAction(R.id.ipsdk_action_notification, 0);
        assertTrue(StandIn.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NotificationListFragment));
        screen = home.getSupportFragmentManager().findFragmentById(R.id.container).requireView();

        // Watch later tab (first): 105 has reached its frequency of 2
        assertEquals(List.of("Welcome tour", "Monthly report"), rows());
        // Don't show again tab: 103 was shown 2 of 3 times, so it is not listed yet
        tap(screen.findViewById(R.id.btNotificationListDontShow));
        // Only 102 is listed here, because its dont_show_again status has no frequency left to
        // reach.
        assertEquals(List.of("Profile basics"), rows());
        // Show again deletes the stored status and empties the tab
        tap(((RecyclerView) screen.findViewById(R.id.rvNotificationList)).getChildAt(0).findViewById(R.id.tvNotificationShowAgain));
        // Show again on the only row removes 102's stored status but leaves 103's.
        assertFalse(session.getNotificationStatusList().has("102"));
        assertTrue(session.getNotificationStatusList().has("103"));
        assertEquals(List.of(), rows());
        // With no rows left, the list is hidden and the empty-screen layout is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.icld_emptyscreen).getVisibility());
        tap(screen.findViewById(R.id.btNotificationListWatchLater));
        // Switching back shows the watch later tab unchanged by the Show again on the other tab.
        assertEquals(List.of("Welcome tour", "Monthly report"), rows());
    }
}
