/*
 * Checks which stored tours the guide list shows for the current screen and how search and sorting
 * order them. The test replaces the session's stored tours with five hand-made ones, then sends a
 * non-forced updateScreenEvent synchronously so the list reloads them; each later change of screen
 * is followed by the same broadcast. Sorts are applied by calling onFilterTypeSelected directly
 * with the sort labels, bypassing the filter sheet, and titles are read through
 * GuideListTest.titles.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity;
import org.zenvenix.player.feature.playerGuideList.view.IPSDKPlayerGuidesFragmentPlayer;
import org.zenvenix.player.restapi.model.Tour;
import org.zenvenix.player.util.AppSessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.constants.AppConstants;
import example.HostActivity;

/** The guide list's rules: which stored tours a screen lists, search, and the four sorts. */
@RunWith(RobolectricTestRunner.class)
public class GuideListRulesTest {

    /**
     * Builds a tour with only the four fields the test varies: id, title, screen class in tour_url
     * and package in app_name.
     */
    private static Tour tour(String id, String title, String screen, String pkg) {
        Tour tour = new Tour();
        tour.tour_id = id;
        tour.tour_title = title;
        tour.tour_url = screen;
        tour.app_name = pkg;
        return tour;
    }

    @Test
    public void screenAndPackageFilterSearchAndSorts() {
        AppSessionManager session = GuideListTest.startSdk();
        IPSDKPlayerHomeActivity home = GuideListTest.openHome(HostActivity.class.getName());
        String host = HostActivity.class.getName();
        String pkg = home.getPackageName();
        // Of the five, 203 belongs to another package and 204 to another screen, so only 201, 202
        // and 205 match the host screen.
        List<Tour> tours = new ArrayList<>(Arrays.asList(
                tour("201", "banana split", host, pkg),
                tour("202", "Cherry tart", host, pkg),
                tour("203", "apricot jam", host, "com.other.app"),
                tour("204", "Almond cake", "example.SettingsActivity", pkg),
                tour("205", "apple pie", host, pkg)));
        session.saveTours(tours);
        // a non-forced update event makes the list reload the stored tours
        Intent update = new Intent(AppConstants.updateScreenEvent);
        // sendBroadcastSync runs the receivers before returning, so the list has reloaded by the
        // time it is read.
        LocalBroadcastManager.getInstance(home).sendBroadcastSync(update);

        IPSDKPlayerGuidesFragmentPlayer guides = (IPSDKPlayerGuidesFragmentPlayer) GuideListTest.shown(home);
        View screen = guides.requireView();
        RecyclerView list = screen.findViewById(R.id.rv_guide_list);
        // only this screen's tours of this package; no sort chosen means highest id first
        assertEquals(Arrays.asList("apple pie", "Cherry tart", "banana split"), GuideListTest.titles(list));

        // A null entry clears the sort; String.valueOf turns it into "null" for the failure
        // message.
        String[] sorts = {home.getString(R.string.player_filter_atoz), home.getString(R.string.player_filter_ztoa),
                home.getString(R.string.player_filter_recent), home.getString(R.string.player_filter_older), null};
        List<List<String>> sorted = Arrays.asList(
                Arrays.asList("apple pie", "banana split", "Cherry tart"),    // A-Z ignores case
                Arrays.asList("Cherry tart", "banana split", "apple pie"),
                Arrays.asList("apple pie", "Cherry tart", "banana split"),    // Recent: highest id first
                Arrays.asList("banana split", "Cherry tart", "apple pie"),    // Older: lowest id first
                Arrays.asList("apple pie", "Cherry tart", "banana split"));   // cleared
        // Each step applies one sort to the same three tours and compares the result with the
        // matching entry of sorted, so the two arrays must stay in step.
        for (int i = 0; i < sorts.length; i++) {
            guides.onFilterTypeSelected(sorts[i]);
            assertEquals(String.valueOf(sorts[i]), sorted.get(i), GuideListTest.titles(list));
        }

        // search ignores case, keeps the chosen sort, and a cleared search shows every tour sorted
        SearchView search = screen.findViewById(R.id.et_guideListPage_searchView);
        guides.onFilterTypeSelected(sorts[1]);
        // Under Z-A, the query T keeps the titles that contain t or T: Cherry tart and banana
        // split, while apple pie has none.
        search.setQuery("T", false);
        assertEquals(Arrays.asList("Cherry tart", "banana split"), GuideListTest.titles(list));
        guides.onFilterTypeSelected(sorts[0]);
        // Switching to A-Z keeps the query, so the same two matches reorder to banana split,
        // Cherry tart.
        assertEquals(Arrays.asList("banana split", "Cherry tart"), GuideListTest.titles(list));
        search.setQuery("", false);
        // Clearing the query brings back all three tours, still under the A-Z sort.
        assertEquals(Arrays.asList("apple pie", "banana split", "Cherry tart"), GuideListTest.titles(list));

        // another screen lists its own tour; a screen without tours shows the empty state
        session.saveCurrentScreen("example.SettingsActivity");
        // The update broadcast after saving the screen makes the list reload for that screen;
        // Almond cake is the only tour routed to example.SettingsActivity in this package.
        LocalBroadcastManager.getInstance(home).sendBroadcastSync(update);
        assertEquals(Arrays.asList("Almond cake"), GuideListTest.titles(list));
        session.saveCurrentScreen("example.ScreenWithoutGuides");
        LocalBroadcastManager.getInstance(home).sendBroadcastSync(update);
        // Idling lets the empty state's view changes run before the visibility checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.getVisibility());
        // With no tours the filter bar is hidden too, and the empty title shows no_guide_available
        // rather than the search-specific message.
        assertEquals(View.GONE, screen.findViewById(R.id.cl_filterView).getVisibility());
        assertEquals(home.getString(R.string.no_guide_available),
                ((TextView) screen.findViewById(R.id.tv_emptyContainer_title)).getText().toString());
    }
}
