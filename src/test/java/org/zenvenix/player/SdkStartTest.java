package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenvenix.player.restapi.model.User;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.time.Duration;

import example.HostActivity;

/** J1: the SDK started from a host activity with the organization key and secret. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Before
    public void setUp() {
        StandIn.server();
    }

    @Test
    public void startWithKeyAndSecret() throws Exception {
        HostActivity host = StandIn.host(StandIn.KEY, StandIn.SECRET, false).get();
        AppSessionManager session = new AppSessionManager(host);
        assertTrue(StandIn.waitFor(() -> session.getTours() != null && session.getAppClientSecret() != null
                && host.getWindow().getDecorView().findViewById(4989) != null));

        // the key-services sign-in accepted the token: its service user is stored, encrypted
        User user = session.getUser();
        assertEquals("sdk@acme.example", user.getUserEmail());
        assertFalse(host.getSharedPreferences("PlayerSDKPreference", 0).getString("user", "").contains("acme"));
        assertFalse(session.isSsoLogin());
        // org JSON split into org, apps, categories and tours
        assertTrue(new Gson().toJson(session.getOrgJson()).contains("Acme Field Works"));
        JSONObject apps = new JSONObject(session.getAppJson());
        assertTrue(apps.has("501") && apps.has("502"));
        assertEquals(3, session.getCategories().size());
        assertEquals(6, session.getTours().size());
        assertEquals(1, StandInServer.registeredClients());

        // a later start signs in again but registers no second analytics client
        String firstToken = user.getAccesstoken();
        Robolectric.buildActivity(HostActivity.class, host.getIntent()).setup();
        assertTrue(StandIn.waitFor(() -> !firstToken.equals(session.getUser().getAccesstoken())));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, StandInServer.registeredClients());
    }
}
