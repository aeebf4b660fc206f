/*
 * Drives PlayerGuideDetailActivity's Show Me screen against StandInServer, one tour id at a time.
 * The main test covers many cases in turn: a tour with a video, a video-tab analytics push,
 * slideshow paging and counter, re-entering the video tab, a tour without a video, an unpublished
 * tour, a tour the server cannot supply, a rebuilt activity, and an offline start followed by
 * Retry. Small helpers build the activity, find child pages, tap views and run the main looper,
 * since network replies and page changes are handled there. The second test checks that
 * TourStepsPagerAdapter rebuilds a page when its step list changes in place.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvenix.player.feature.details.activity.PlayerGuideDetailActivity;
import org.zenvenix.player.feature.details.fragment.PlayerVideoFragment;
import org.zenvenix.player.restapi.model.TourSteps;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.adapter.TourStepsPagerAdapter;
import app.ui.showme.ShowMeTabFragment;
import app.ui.showme.SlideshowFragment;

/** J6: Show Me, PlayerGuideDetailActivity with tour_id and tour_title extras. */
@RunWith(RobolectricTestRunner.class)
public class ShowMeTest {
    /**
     * The server appends this query string to the video URL; the test compares the whole URI, so
     * the player must keep it unchanged.
     */
    private static final String SIGNATURE = "?Expires=4102444800&Signature=acme1042standin&Key-Pair-Id=STANDIN";

    /**
     * Each call builds a fresh activity from the extras and idles the main looper so the fragment
     * transaction commits before the fragment in R.id.container is returned.
     */
    private static Fragment showMe(String tourId, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerGuideDetailActivity.class)
                .putExtra("tour_id", tourId).putExtra("tour_title", title);
        PlayerGuideDetailActivity detail = Robolectric.buildActivity(PlayerGuideDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return detail.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * This returns null until a page of that type has been added. Pages appear only after the tour
     * loads, which is why callers poll it through StandIn.waitFor.
     */
    private static <T extends Fragment> T page(Fragment parent, Class<T> type) {
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(child)) return type.cast(child);
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A down event and then an up event 10 ms later, both at (1,1), go through the view's touch
     * dispatch rather than performClick, so any touch listener on a tab runs too. The
     * unpublished-tour case depends on that to block the tap.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the page change run its course and draws a frame, as the screen would. */
    private static void frame(View view) {
        // A second of looper time lets the ViewPager scroll and any delayed posts finish; drawing
        // the root onto a bitmap of its own size forces a draw pass, and the last idle runs
        // whatever that pass posted. The root must already be laid out, because a zero width or
        // height makes createBitmap fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = view.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showMePlaysVideoAndSlideshow() {
        AppSessionManager session = GuideListTest.startSdk();
        // This waits until the client id is stored, before any Show Me screen is opened.
        assertTrue(StandIn.waitFor(() -> session.getAppClientId() != null));
        // The server's base URL, to which the expected video URI is appended.
        String root = System.getProperty("zenvenix.server.root");

        // 101: the video tab opens on the tour's video with the CDN signature
        Fragment tabs = showMe("101", "Welcome tour");
        assertTrue(tabs instanceof ShowMeTabFragment);
        assertTrue(StandIn.waitFor(() -> page(tabs, SlideshowFragment.class) != null));
        ViewPager pager = tabs.requireView().findViewById(R.id.masterViewPager);
        // Tour 101 has a video, so the pager stays on the video tab at index 0.
        assertEquals(0, pager.getCurrentItem());
        Player player = ((PlayerView) page(tabs, PlayerVideoFragment.class).requireView().findViewById(R.id.videoFullScreenPlayer)).getPlayer();
        // For tour 101 the expected URI is root + "cdn/media/tour-101.mp4" + SIGNATURE.
        assertEquals(root + "cdn/media/tour-101.mp4" + SIGNATURE, player.getCurrentMediaItem().playbackProperties.uri.toString());

        // leaving the video tab for the slideshow pushes the video's play time as analytics
        TabLayout tabLayout = tabs.requireView().findViewById(R.id.tab_layout);
        tap(tabLayout.getTabAt(1).view);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, ((ViewGroup) tabLayout.getTabAt(0).getCustomView()).getChildCount());
        // The push is sent as a network call, so the test polls until the server has recorded it;
        // the checks read the first event of the first push.
        assertTrue(StandIn.waitFor(() -> !StandInServer.pushes().isEmpty()));
        JsonObject event = StandInServer.pushes().get(0).getAsJsonArray("payload").get(0).getAsJsonObject();
        assertEquals("mi_showme_play", event.get("event_type").getAsString());
        assertEquals("video", event.getAsJsonObject("miscellaneous").get("type").getAsString());
        assertEquals("101", event.getAsJsonObject("miscellaneous").get("guide_id").getAsString());

        // the slideshow: one page per step, the step title and an n/m counter, back and next
        View slides = page(tabs, SlideshowFragment.class).requireView();
        ViewPager steps = slides.findViewById(R.id.imageViewPager);
        // One pager page per step: tour 101 has three, so the counter runs from 1/3 to 3/3.
        assertEquals(3, steps.getAdapter().getCount());
        assertEquals("Home", text(slides, R.id.step_title));
        assertEquals("1/3", text(slides, R.id.step_current_count));
        slides.findViewById(R.id.iv_stepDetail_NextPage).performClick();
        // performClick only starts the page change; frame() lets it finish so the title and
        // counter show the new page.
        frame(slides);
        assertEquals("Menu", text(slides, R.id.step_title));
        assertEquals("2/3", text(slides, R.id.step_current_count));
        // The back button is visible on page 2 of 3.
        assertEquals(View.VISIBLE, slides.findViewById(R.id.iv_stepDetail_backPage).getVisibility());
        slides.findViewById(R.id.iv_stepDetail_backPage).performClick();
        frame(slides);
        assertEquals("1/3", text(slides, R.id.step_current_count));

        // a published tour's video tab can be tapped back; leaving it again reports only the new span
        tap(tabLayout.getTabAt(0).view);
        assertEquals(0, pager.getCurrentItem());
        tap(tabLayout.getTabAt(1).view);
        // (the second push is the slideshow's, sent when it was left)
        assertTrue(StandIn.waitFor(() -> StandInServer.pushes().size() == 3));
        JsonObject secondSpan = StandInServer.pushes().get(2).getAsJsonArray("payload").get(0).getAsJsonObject();
        assertEquals("video", secondSpan.getAsJsonObject("miscellaneous").get("type").getAsString());
        // The second span starts no earlier than the first one ended, so play time already
        // reported is not sent again.
        assertTrue(secondSpan.getAsJsonObject("miscellaneous").get("event_start_time").getAsLong()
                >= event.getAsJsonObject("miscellaneous").get("event_end_time").getAsLong());

        // 102 has no video: its video tab gets "no_url" (no player) and the slideshow opens
        Fragment noVideo = showMe("102", "Profile basics");
        assertTrue(StandIn.waitFor(() -> page(noVideo, SlideshowFragment.class) != null));
        // With no video, the pager opens on the slideshow at index 1, the player is never created
        // and view_no_data is shown.
        assertEquals(1, ((ViewPager) noVideo.requireView().findViewById(R.id.masterViewPager)).getCurrentItem());
        View video = page(noVideo, PlayerVideoFragment.class).requireView();
        assertNull(((PlayerView) video.findViewById(R.id.videoFullScreenPlayer)).getPlayer());
        assertEquals(View.VISIBLE, video.findViewById(R.id.view_no_data).getVisibility());

        // 104 is unpublished: its video tab can't be tapped back
        Fragment draft = showMe("104", "Returns (draft)");
        assertTrue(StandIn.waitFor(() -> page(draft, SlideshowFragment.class) != null));
        ViewPager draftPager = draft.requireView().findViewById(R.id.masterViewPager);
        TabLayout draftTabs = draft.requireView().findViewById(R.id.tab_layout);
        tap(draftTabs.getTabAt(1).view);
        assertEquals(1, draftPager.getCurrentItem());
        tap(draftTabs.getTabAt(0).view);
        // For the unpublished tour 104, tapping tab 0 leaves the pager on index 1.
        assertEquals(1, draftPager.getCurrentItem());

        // a tour the server can't give: the spinner gives way to the Retry view
        View missing = showMe("999", "Gone").requireView();
        assertTrue(StandIn.waitFor(() -> missing.findViewById(R.id.view_no_internet).getVisibility() == View.VISIBLE));
        // For id 999 the server has no tour, so the spinner is hidden and the Retry view is shown.
        assertEquals(View.GONE, missing.findViewById(R.id.spinnerVideoDetails).getVisibility());

        // rotated, the detail screen is rebuilt and loads its tour again
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerGuideDetailActivity.class)
                .putExtra("tour_id", "101").putExtra("tour_title", "Welcome tour");
        // recreate() destroys the activity and builds it again, as a configuration change would;
        // the test then looks for the fragment in the new activity and waits for it to load the
        // tour again.
        PlayerGuideDetailActivity rotated = Robolectric.buildActivity(PlayerGuideDetailActivity.class, intent).setup().recreate().get();
        Fragment again = rotated.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(StandIn.waitFor(() -> page(again, SlideshowFragment.class) != null));

        // offline: the no-internet view; Retry loads the tour once back online
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored before Retry; setting it to null
        // makes the device appear offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Fragment offline = showMe("101", "Welcome tour");
        View view = offline.requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_no_internet).getVisibility());
        // Offline, the no-internet view is shown and the tabs stay hidden, because no tour has
        // loaded.
        assertEquals(View.GONE, view.findViewById(R.id.tab_layout).getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        view.findViewById(R.id.bt_no_internet_retry).performClick();
        assertTrue(StandIn.waitFor(() -> page(offline, SlideshowFragment.class) != null));
        assertEquals(View.GONE, view.findViewById(R.id.view_no_internet).getVisibility());
        // After Retry succeeds online, the no-internet view is hidden and the tabs are shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.tab_layout).getVisibility());
    }

    @Test
    public void changedStepsRebuildTheirPages() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // The pager gets an id because the adapter adds its pages through the fragment manager,
        // under the pager as their container.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        // The adapter is given this mutable list, so replacing an item in it later changes what
        // the adapter sees.
        List<TourSteps> steps = new ArrayList<>(Collections.singletonList(step("Home")));
        TourStepsPagerAdapter adapter = new TourStepsPagerAdapter(activity.getSupportFragmentManager(), activity, steps, "");
        pager.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", text(pager, R.id.tv_image_step_title));

        steps.set(0, step("Menu"));
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // The page now shows "Menu"; if the adapter had kept the fragment built for the first
        // step, "Home" would still be shown.
        assertEquals("Menu", text(pager, R.id.tv_image_step_title));
    }

    /**
     * An image step with only a title set; every other field keeps its default.
     */
    private static TourSteps step(String title) {
        TourSteps step = new TourSteps();
        step.step_type = "image";
        step.step_title = title;
        return step;
    }
}
