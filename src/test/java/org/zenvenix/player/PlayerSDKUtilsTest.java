/*
 * Checks PlayerSDKUtils after the host has started the SDK: which activity it holds as the current
 * screen, the notification and indicator flags for a screen, and whether the player service counts
 * as running. The current screen follows the activity that was started most recently and can also
 * be set by hand. isPlayerServiceIsRunning becomes true when a PlayerService is created and false
 * after it is destroyed.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.zenvenix.player.feature.PlayerService;
import org.zenvenix.player.util.AppSessionManager;

import example.HostActivity;

/** J17: the public utility calls after the SDK start. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSDKUtilsTest {

    @Before
    public void setUp() {
        StandIn.server();
    }

    @Test
    public void publicCalls() {
        HostActivity host = StandIn.host(StandIn.KEY, StandIn.SECRET, false).get();
        PlayerSDKUtils utils = PlayerSDKUtils.Companion.getInstance();
        // the stored tours include a notification for this screen
        assertTrue(StandIn.waitFor(() -> new AppSessionManager(host).getTours() != null && utils.isNotificationEnabled()));
        assertSame(host, utils.getCurrentScreen());
        // The host is the screen the stored tours route to, so its indicator is visible.
        assertTrue(utils.isBinaryIndicatorVisible(host));

        // another screen becomes the current one; no tour routes to it
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting up a new activity made it the current screen without any call to
        // setCurrentScreen.
        assertSame(other, utils.getCurrentScreen());
        assertFalse(utils.isBinaryIndicatorVisible(other));
        utils.setCurrentScreen(host);
        assertSame(host, utils.getCurrentScreen());

        assertFalse(utils.isPlayerServiceIsRunning());
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class).create();
        assertTrue(utils.isPlayerServiceIsRunning());
        player.destroy();
        assertFalse(utils.isPlayerServiceIsRunning());
    }
}
