package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvenix.player.util.AppSessionManager;

import example.HostActivity;

/** J2: the SDK started in SSO mode (team URL = secret, key as the platform token). */
@RunWith(RobolectricTestRunner.class)
public class SsoStartTest {

    @Before
    public void setUp() {
        StandIn.server();
    }

    @Test
    public void startWithSso() {
        HostActivity host = StandIn.host(StandIn.KEY, StandIn.SECRET, true).get();
        AppSessionManager session = new AppSessionManager(host);
        assertTrue(StandIn.waitFor(() -> session.getUser() != null
                && host.getWindow().getDecorView().findViewById(4989) != null));
        assertEquals("sdk@acme.example", session.getUser().getUserEmail());
        // the profile reads this flag to hide logout
        assertTrue(session.isSsoLogin());
    }
}
