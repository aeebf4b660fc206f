/*
 * Drives the application list that a login opens: setUp signs in and waits for the list fragment
 * and its grid to fill; helpers lay the grid out, tap rows and fire the pull-to-refresh listener;
 * the tests cover single selection and saving, reloading after server data changes, the empty
 * state, and a session expiry that returns to the login screen and back to the list.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.zenvenix.player.feature.applications.view.PlayerApplicationListFragmentPlayer;
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** J12: the application list that a login (ada, an app admin with access to app 501) opens. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationListTest {
    private IPSDKPlayerHomeActivity home;
    private AppSessionManager session;
    private Fragment list;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        session = LoginTest.startSdk();
        home = LoginTest.openHome();
        LoginTest.submit(LoginTest.openLogin(home), "ada@acme.example", "Harbor#2024", false);
        // The fragment is looked up with its class name as tag and must be resumed before its view
        // is read.
        assertTrue(StandIn.waitFor(() -> (list = home.getSupportFragmentManager()
                .findFragmentByTag(PlayerApplicationListFragmentPlayer.class.getName())) != null && list.isResumed()));
        grid = list.requireView().findViewById(R.id.rv_applicationList);
        // Items are loaded in the background, so the test waits for a non-empty adapter instead of
        // reading it at once.
        assertTrue(StandIn.waitFor(() -> grid.getAdapter().getItemCount() > 0));
    }

    private List<String> titles() {
        // A RecyclerView creates no row views until it is measured and laid out; this fixed
        // 720×1280 size lays the rows out, and only laid-out rows are read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.app_title)).getText().toString());
        }
        return titles;
    }

    private void tap(int position) {
        // Laying out first makes the view holder exist; findViewHolderForAdapterPosition returns
        // null for a position with no laid-out view.
        titles();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs the work the click posted to the main looper before the test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int continueVisibility() {
        return list.requireView().findViewById(R.id.btn_applicationPage_continue).getVisibility();
    }

    /** A pull on the list, as SwipeRefreshLayout reports it to its listener once the spinner settles. */
    private void pullToRefresh() throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = list.requireView().findViewById(R.id.swipe_to_refresh);
        assertTrue(swipe.isEnabled());
        // The listener is taken from SwipeRefreshLayout's private field by reflection and called
        // directly, skipping the drag gesture and spinner.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void gridSelectsOneAppAndContinueSavesItWithAppRole() {
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(List.of("Field Service", "Sales Desk"), titles());
        // Continue stays hidden while no app is selected.
        assertEquals(View.GONE, continueVisibility());

        tap(0);
        assertEquals(View.VISIBLE, continueVisibility());
        // Tapping the selected row again clears the selection; tapping row 1 and then row 0 leaves
        // only row 0 chosen, so continue shows again.
        tap(0);
        assertEquals(View.GONE, continueVisibility());
        tap(1);
        tap(0);
        assertEquals(View.VISIBLE, continueVisibility());

        list.requireView().findViewById(R.id.btn_applicationPage_continue).performClick();
        // Continue stores the chosen app's id and name in the session and the user's role for that
        // app.
        assertEquals("501", session.getApplicationId());
        assertEquals("Field Service", session.getAppName());
        assertEquals("owner", session.getUser().getRole());
    }

    @Test
    public void swipeRefreshReloadsAndEmptyListShowsEmptyState() throws Exception {
        synchronized (StandInServer.class) {
            for (JsonElement app : StandInServer.data().getAsJsonArray("applications")) {
                // Only app 502 is renamed, so after the refresh the list must show the new title
                // in the same place.
                if (app.getAsJsonObject().get("application_id").getAsString().equals("502")) {
                    app.getAsJsonObject().addProperty("title", "Sales Desk 2");
                }
            }
        }
        pullToRefresh();
        assertTrue(StandIn.waitFor(() -> titles().contains("Sales Desk 2")));
        assertEquals(List.of("Field Service", "Sales Desk 2"), titles());

        synchronized (StandInServer.class) {
            Iterator<JsonElement> apps = StandInServer.data().getAsJsonArray("applications").iterator();
            while (apps.hasNext()) {
                // Removing through the iterator allows deleting while walking the array; every app
                // of organization 1042 goes, so the next load is empty.
                if (((JsonObject) apps.next()).get("organization_id").getAsString().equals("1042")) apps.remove();
            }
        }
        pullToRefresh();
        View empty = list.requireView().findViewById(R.id.no_application_available);
        assertTrue(StandIn.waitFor(() -> empty.getVisibility() == View.VISIBLE));
        // With no apps, the grid is hidden and the empty-state view shows instead.
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void expiredSessionLogsOutAndOpensLogin() throws Exception {
        // Both tokens are expired, so the request cannot be rescued by a token refresh and the
        // session has to end.
        StandInServer.expireAccessTokens();
        StandInServer.expireRefreshTokens();
        pullToRefresh();

        assertTrue(StandIn.waitFor(() -> {
            Fragment login = home.getSupportFragmentManager().findFragmentByTag("LoginFragment");
            return login != null && login.isResumed();
        }));
        assertEquals(home.getString(R.string.ipsdk_session_expire), ShadowToast.getTextOfLatestToast());
        // Besides the toast, expiry clears the stored user and the logged-in state.
        assertNull(session.getUser());
        assertFalse(session.isLoggedIn());

        // signing in again there goes on to the application list
        LoginTest.submit(home.getSupportFragmentManager().findFragmentByTag("LoginFragment"), "ada@acme.example", "Harbor#2024", false);
        assertTrue(StandIn.waitFor(() -> {
            Fragment again = home.getSupportFragmentManager().findFragmentByTag(PlayerApplicationListFragmentPlayer.class.getName());
            // A new list fragment is expected, not the instance shown before the expiry.
            return again != null && again != list && again.isResumed();
        }));
        assertEquals("ada@acme.example", session.getUser().getUserEmail());
    }
}
