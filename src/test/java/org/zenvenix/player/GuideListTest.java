/*
 * Walks the guide list the home screen shows for the tapped screen: listing, search, the four
 * sorts through the filter sheet, sync and forced update after server-side renames, the background
 * worker, menu navigation, the offline dialog and closing the SDK. Its static helpers are shared
 * with CdnSignatureTest, GuideListRulesTest and FloatingButtonTest flows: one signs in and waits
 * for stored tours, one saves the screen before launching home, and others return the shown
 * fragment or read titles off the list. Most helpers idle the main looper after acting so the UI
 * has settled before the next read.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonElement;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zenvenix.player.feature.autoSync.OrgJsonUtils;
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity;
import org.zenvenix.player.feature.notification.view.NotificationListFragment;
import org.zenvenix.player.feature.playerGuideList.view.IPSDKPlayerGuidesFragmentPlayer;
import org.zenvenix.player.feature.profile.PlayerProfileFragmentPlayer;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.HostActivity;

/** J5: the guide list the floating button opens in IPSDKPlayerHomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class GuideListTest {

    /** Starts the SDK as a host app does (J1) and waits for the user and tours. */
    static AppSessionManager startSdk() {
        // The ActivityController is not kept; only the sign-in and tour fetch this start sets off
        // matter here.
        StandIn.host(StandIn.KEY, StandIn.SECRET, false);
        AppSessionManager session = new AppSessionManager(RuntimeEnvironment.getApplication());
        // Waits for both the user and the stored tours, since callers read both right after.
        assertTrue(StandIn.waitFor(() -> session.getUser() != null && session.getTours() != null));
        return session;
    }

    /** Saves the screen as the floating-button tap does and opens the home screen. */
    static IPSDKPlayerHomeActivity openHome(String screen) {
        Application app = RuntimeEnvironment.getApplication();
        // The screen is saved before the activity is built, so it is in place when the home screen
        // first loads its list.
        new AppSessionManager(app).saveCurrentScreen(screen);
        IPSDKPlayerHomeActivity home = Robolectric.buildActivity(IPSDKPlayerHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static Fragment shown(IPSDKPlayerHomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so pending fragment transactions are committed, then returns whatever
        // fragment fills R.id.container.
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The titles the list shows, in order, bound through the list's own adapter. */
    static List<String> titles(RecyclerView list) {
        // Binds each position into a fresh view holder instead of reading on-screen rows, so items
        // scrolled out of view or not yet laid out still count.
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.tvTourTitle)).getText().toString());
        }
        return titles;
    }

    static void menu(Fragment screen, int item) {
        Toolbar toolbar = screen.requireView().findViewById(R.id.toolbar);
        // performIdentifierAction runs the menu item's handler as a tap would; flag 0 asks for no
        // special behavior.
        toolbar.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogMessage() {
        // android.R.id.message is the standard message view of an AlertDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void rename(String tourId, String title) {
        // Edits the server's shared JSON under the class lock; every tour with a matching tour_id
        // gets the new title.
        synchronized (StandInServer.class) {
            for (JsonElement tour : StandInServer.data().getAsJsonArray("tours")) {
                if (tour.getAsJsonObject().get("tour_id").getAsString().equals(tourId)) {
                    tour.getAsJsonObject().addProperty("tour_title", title);
                }
            }
        }
    }

    /** Opens the filter sheet, picks row (-1: Clear) and closes it. */
    private static void sort(IPSDKPlayerHomeActivity home, View screen, int row) {
        screen.findViewById(R.id.bt_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("PlayerSDKFilterBottomSheet");
        View view = sheet.requireView();
        if (row < 0) {
            view.findViewById(R.id.tv_clearFilter_bottomSheet).performClick();
        } else {
            RecyclerView rows = view.findViewById(R.id.rv_filterBottomSheet);
            // The sheet's rows are measured and laid out by hand, 1000 px wide and at most 2000 px
            // tall, so view holders exist; without a layout pass findViewHolderForAdapterPosition
            // returns null.
            rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            rows.layout(0, 0, 1000, 2000);
            rows.findViewHolderForAdapterPosition(row).itemView.performClick();
            // Clicking a row only selects it; Done applies the choice, while the Clear branch
            // above applies without Done.
            view.findViewById(R.id.tv_doneFilter_bottomSheet).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void guideListOfTheTappedScreen() throws Exception {
        startSdk();
        IPSDKPlayerHomeActivity home = openHome(HostActivity.class.getName());
        Fragment guides = shown(home);
        assertTrue(guides instanceof IPSDKPlayerGuidesFragmentPlayer);
        View screen = guides.requireView();
        RecyclerView list = screen.findViewById(R.id.rv_guide_list);
        // the tours routed to example.HostActivity in this package, newest id first; 106 is another screen's
        assertEquals(Arrays.asList("Monthly report", "Returns (draft)", "New order notice", "Profile basics", "Welcome tour"), titles(list));

        SearchView search = screen.findViewById(R.id.et_guideListPage_searchView);
        // Search ignores case: RE matches Monthly report and Returns (draft), which keep the
        // newest-first order.
        search.setQuery("RE", false);
        assertEquals(Arrays.asList("Monthly report", "Returns (draft)"), titles(list));
        search.setQuery("zebra", false);
        // A query with no match hides the list and shows the search-specific empty message.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(home.getString(R.string.player_no_guides_available_search),
                ((TextView) screen.findViewById(R.id.tv_emptyContainer_title)).getText().toString());
        search.setQuery("", false);
        assertEquals(View.VISIBLE, list.getVisibility());

        // Sheet rows 0 to 3 sort A-Z, Z-A, Recent and Older; the Recent result equals the default
        // newest-first order.
        sort(home, screen, 0);
        assertEquals(Arrays.asList("Monthly report", "New order notice", "Profile basics", "Returns (draft)", "Welcome tour"), titles(list));
        sort(home, screen, 1);
        assertEquals(Arrays.asList("Welcome tour", "Returns (draft)", "Profile basics", "New order notice", "Monthly report"), titles(list));
        sort(home, screen, 3);
        assertEquals(Arrays.asList("Welcome tour", "Profile basics", "New order notice", "Returns (draft)", "Monthly report"), titles(list));
        sort(home, screen, 2);
        assertEquals(Arrays.asList("Monthly report", "Returns (draft)", "New order notice", "Profile basics", "Welcome tour"), titles(list));
        sort(home, screen, 3);
        // Clearing after the Older sort returns to newest first, so Monthly report leads again.
        sort(home, screen, -1);
        assertEquals("Monthly report", titles(list).get(0));

        // Sync fetches again although the organization JSON is stored: a renamed tour shows
        rename("102", "Profile basics, revised");
        // The sync action refetches, and waitFor polls until the renamed title reaches the list.
        menu(guides, R.id.ipsdk_action_sync);
        assertTrue(StandIn.waitFor(() -> titles(list).contains("Profile basics, revised")));
        // so does the forced update that auto-sync sends when the organization changed
        rename("102", "Profile basics, third edit");
        // isOrgJsonUpdated must report this modification_date as a change; the waitFor below then
        // watches for the refetched title.
        assertTrue(OrgJsonUtils.Companion.getInstance(home).isOrgJsonUpdated(new JSONObject().put("modification_date", "1900000000")));
        assertTrue(StandIn.waitFor(() -> titles(list).contains("Profile basics, third edit")));

        List<WorkInfo> work = WorkManager.getInstance(home).getWorkInfosForUniqueWork("IPSDK_WORKER").get();
        // Exactly one IPSDK_WORKER job exists and is waiting, even after the syncs above.
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        menu(guides, R.id.ipsdk_action_notification);
        assertTrue(shown(home) instanceof NotificationListFragment);
        // Back from notifications, and later from profile, returns to the guide list.
        home.onBackPressed();
        assertTrue(shown(home) instanceof IPSDKPlayerGuidesFragmentPlayer);
        menu(shown(home), R.id.ipsdk_action_profile);
        assertTrue(shown(home) instanceof PlayerProfileFragmentPlayer);
        home.onBackPressed();
        // guides is read again because the guide fragment shown after going back may be a new
        // instance.
        guides = shown(home);
        assertTrue(guides instanceof IPSDKPlayerGuidesFragmentPlayer);

        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes sync show the no-internet dialog instead of fetching.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menu(guides, R.id.ipsdk_action_sync);
        assertEquals(home.getString(R.string.no_internet_message), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        home.findViewById(R.id.iv_close_sdk).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.close_app_message), dialogMessage());
        // Opening the close dialog alone does not finish the activity; only its positive button
        // does.
        assertFalse(home.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }
}
