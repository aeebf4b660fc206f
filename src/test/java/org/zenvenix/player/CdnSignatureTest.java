/*
 * Checks that the home screen re-reads the organization's CDN signature from the server after
 * sign-in, keeps it on the session user and appends it to media URLs. The signature is changed on
 * the server only after startSdk has signed in, so a later match can only come from the home
 * screen's own fetch. The test then opens Show Me on a guide row and checks both the video
 * player's media URI and the slideshow image requests the server records.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvenix.player.feature.details.fragment.PlayerVideoFragment;
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import app.ui.showme.ShowMeTabFragment;
import app.ui.showme.SlideshowFragment;
import example.HostActivity;

/** J14: the home screen fetches the CDN signature, keeps it on the session user and signs media URLs with it. */
@RunWith(RobolectricTestRunner.class)
public class CdnSignatureTest {

    @Test
    public void homeStartFetchesSignatureUsedForMedia() {
        AppSessionManager session = GuideListTest.startSdk();
        // the organization's signature changes on the server after sign-in
        String rotated = "?Expires=4102444800&Signature=rotated1042&Key-Pair-Id=STANDIN";
        // Locking on StandInServer.class guards the shared JSON data the server answers from;
        // GuideListTest.rename takes the same lock.
        synchronized (StandInServer.class) {
            StandInServer.data().getAsJsonArray("organizations").get(0).getAsJsonObject().addProperty("cdn_signature", rotated);
        }
        IPSDKPlayerHomeActivity home = GuideListTest.openHome(HostActivity.class.getName());
        // waitFor polls because the signature fetch finishes asynchronously; the assertion fails
        // if the rotated value never lands on the user.
        assertTrue(StandIn.waitFor(() -> rotated.equals(session.getUser().getCdnSignature())));

        // Show Me on "Welcome tour" from the guide list
        RecyclerView list = GuideListTest.shown(home).requireView().findViewById(R.id.rv_guide_list);
        int row = GuideListTest.titles(list).indexOf("Welcome tour");
        // Scrolling and idling give the row a bound view holder; findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        item.findViewById(R.id.cl_titleContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The holder is looked up again after the click, since the row may have been rebound when
        // it expanded.
        item = list.findViewHolderForAdapterPosition(row).itemView;
        assertEquals(View.VISIBLE, item.findViewById(R.id.cl_action_view).getVisibility());
        item.findViewById(R.id.iv_showMe).performClick();
        Fragment showMe = GuideListTest.shown(home);
        assertTrue(showMe instanceof ShowMeTabFragment);
        // The Show Me pages are child fragments added asynchronously, so the loop below waits
        // until at least one exists.
        assertTrue(StandIn.waitFor(() -> !showMe.getChildFragmentManager().getFragments().isEmpty()));

        String root = System.getProperty("zenvenix.server.root");
        PlayerVideoFragment video = null;
        // Every page must be a video or a slideshow page; the last video page found is the one
        // checked.
        for (Fragment page : showMe.getChildFragmentManager().getFragments()) {
            if (page instanceof PlayerVideoFragment) video = (PlayerVideoFragment) page;
            assertTrue(page instanceof PlayerVideoFragment || page instanceof SlideshowFragment);
        }
        PlayerView player = video.requireView().findViewById(R.id.videoFullScreenPlayer);
        // The expected URI is root, then the media path, then the signature, which starts with '?'
        // and so becomes the query string.
        assertEquals(root + "cdn/media/tour-101.mp4" + rotated,
                player.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        // the slideshow's step images are fetched signed as well
        assertTrue(StandIn.waitFor(() -> StandInServer.cdnRequests().contains("/cdn/media/step-1011.png" + rotated)));
    }
}
