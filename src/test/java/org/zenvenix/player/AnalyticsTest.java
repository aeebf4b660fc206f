/*
 * Checks analytics client registration and event pushes against StandInServer: after the SDK
 * starts, exactly one client is registered; a second start of the host activity logs in again but
 * must keep the stored client id; then a guide-play event built from the session is pushed through
 * the repository, and both the status the callback reports and the body the server received are
 * checked.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvenix.player.feature.PlayerInsightAnalyticsForGuidePlayRepository;
import org.zenvenix.player.restapi.model.PushClientApiResponse;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.util.List;

import app.floating.AnalyticsBodyBuilder;
import app.push.callback.PushResponseCallback;
import example.HostActivity;

/** J16: the analytics client is registered once per stored id, and guide plays are pushed. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void clientRegisteredOnceAndGuidePlayPushed() throws Exception {
        AppSessionManager session = LoginTest.startSdk();
        // Registration is awaited through the stored client secret before the id and the server's
        // count are read.
        assertTrue(StandIn.waitFor(() -> session.getAppClientSecret() != null));
        String clientId = session.getAppClientId();
        assertTrue(clientId.startsWith("client-"));
        assertEquals(1, StandInServer.registeredClients());

        // the host starts the SDK again: a new login, but the stored client id is kept
        String token = session.getUser().getAccesstoken();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(HostActivity.class, new Intent(app, HostActivity.class)
                .putExtra(HostActivity.KEY, StandIn.KEY).putExtra(HostActivity.SECRET, StandIn.SECRET)).setup();
        // A changed access token shows that the second start has logged in again.
        assertTrue(StandIn.waitFor(() -> !token.equals(session.getUser().getAccesstoken())));
        int[] ticks = {0};
        // The counter makes the condition true by its sixteenth check, so this wait always ends
        // while still giving a second registration time to appear; its result is ignored.
        StandIn.waitFor(() -> ++ticks[0] > 15 || StandInServer.registeredClients() > 1);
        assertEquals(1, StandInServer.registeredClients());
        assertEquals(clientId, session.getAppClientId());

        // The event runs from 4 s ago to 1 s ago: start is now minus 4000 ms and end is start plus
        // 3000 ms.
        long start = System.currentTimeMillis() - 4000, end = start + 3000;
        // A one-element array lets the anonymous callback hand its result back to the test.
        String[] status = new String[1];
        PlayerInsightAnalyticsForGuidePlayRepository repository = new PlayerInsightAnalyticsForGuidePlayRepository(app);
        repository.setResponseCallback(new PushResponseCallback() {
            @Override
            public void onResponse(PushClientApiResponse response) {
                status[0] = response.getStatus();
            }

            @Override
            public void onError(String message) {
                status[0] = "error " + message;
            }
        });
        // Per the checks below, "inline" becomes the payload's type, "103" its guide_id and "501"
        // its application_id.
        repository.pushInsightEvent(AnalyticsBodyBuilder.getInstance().buildPushBody(session, app, "inline", "103", "501",
                start, end, "mi_guide_play"));
        assertTrue(StandIn.waitFor(() -> status[0] != null));
        assertEquals("success", status[0]);

        List<JsonObject> pushes = StandInServer.pushes();
        assertEquals(1, pushes.size());
        JsonObject body = pushes.get(0);
        assertEquals(clientId, body.get("app_client_id").getAsString());
        assertNotEquals("", body.get("event_chain_id").getAsString());
        JsonObject payload = body.getAsJsonArray("payload").get(0).getAsJsonObject();
        assertEquals("mi_guide_play", payload.get("event_type").getAsString());
        assertEquals("501", payload.get("application_id").getAsString());
        // The organization id and the unique_user_id are not arguments of the push; they come from
        // the logged-in session.
        assertEquals("1042", payload.get("organization_id").getAsString());
        JsonObject misc = payload.getAsJsonObject("miscellaneous");
        assertEquals("103", misc.get("guide_id").getAsString());
        assertEquals("inline", misc.get("type").getAsString());
        assertEquals(start, misc.get("event_start_time").getAsLong());
        assertEquals(end, misc.get("event_end_time").getAsLong());
        assertEquals("9001", misc.get("unique_user_id").getAsString());
    }
}
