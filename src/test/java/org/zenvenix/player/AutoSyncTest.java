/*
 * Exercises auto-sync against StandInServer: one test runs SyncWorker after storing a stale CDN
 * signature and bumping modification dates, then checks that the session holds the new signature
 * and dates and that only non-forced update broadcasts went out; the other fetches timestamp.json
 * through PlayerAutoSyncRepository and passes it to OrgJsonUtils, checking that category and tour
 * edits are merged in while a removed application or a modified organization clears the stored org
 * JSON and sends a forced update.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvenix.player.feature.autoSync.OrgJsonUtils;
import org.zenvenix.player.feature.autoSync.worker.SyncWorker;
import org.zenvenix.player.feature.playerGuideList.repository.PlayerAutoSyncRepository;
import org.zenvenix.player.restapi.model.CategoryData;
import org.zenvenix.player.restapi.model.OrgJsonResponse;
import org.zenvenix.player.restapi.model.Tour;
import org.zenvenix.player.restapi.model.User;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.util.ArrayList;
import java.util.List;

import app.constants.AppConstants;
import app.sdk.core.callback.autosync.AutoSyncListener;

/** J13: the auto-sync worker and OrgJsonUtils' decisions on the server's timestamp.json. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest {
    /**
     * Filled by the receiver below, once per update-screen broadcast.
     */
    private final List<Boolean> updates = new ArrayList<>();

    /** Records the force flag of each update-screen broadcast, as the guide list receives them. */
    private void listen(Application app) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the force extra counts as not forced.
                updates.add(intent.getBooleanExtra(AppConstants.forceUpdateScreenEvent, false));
            }
        }, new IntentFilter(AppConstants.updateScreenEvent));
    }

    private static JsonObject item(String array, String id) {
        // The id key comes from the array name: "categories" gives "category_id", any other drops
        // its last letter and adds "_id", so "tours" gives "tour_id" and "organizations" gives
        // "organization_id".
        String field = array.equals("categories") ? "category_id" : array.substring(0, array.length() - 1) + "_id";
        for (JsonElement item : StandInServer.data().getAsJsonArray(array)) {
            if (item.getAsJsonObject().get(field).getAsString().equals(id)) return item.getAsJsonObject();
        }
        // Null when no element has that id.
        return null;
    }

    private static String date(String array, String id) {
        synchronized (StandInServer.class) {
            return item(array, id).get("modification_date").getAsString();
        }
    }

    private static String tourDate(AppSessionManager session, String id) {
        // Null means the session no longer holds that tour, which the tests use to check removals.
        for (Tour tour : session.getTours()) if (tour.tour_id.equals(id)) return tour.modification_date;
        return null;
    }

    private static String categoryDate(AppSessionManager session, String id) {
        for (CategoryData category : session.getCategories()) if (category.getCategory_id().equals(id)) return category.getModification_date();
        return null;
    }

    private static String appJsonDate(AppSessionManager session, String id) {
        try {
            JSONObject app = new JSONObject(session.getAppJson()).optJSONObject(id);
            // The app JSON is keyed by application id, and an app missing from it gives null.
            return app == null ? null : app.optString("modification_date");
        } catch (org.json.JSONException e) {
            // Unparsable app JSON reads as null, so polling conditions keep waiting instead of
            // throwing.
            return null;
        }
    }

    @Test
    public void workerRefreshesSignatureThenAppliesServerChanges() throws Exception {
        AppSessionManager session = LoginTest.startSdk();
        Application app = RuntimeEnvironment.getApplication();
        listen(app);
        User user = session.getUser();
        // A stale signature is stored so the check below shows that the worker replaced it with
        // the organization's current one.
        user.setCdnSignature("?Expires=1&Signature=stale&Key-Pair-Id=STANDIN");
        session.saveUser(user);
        StandInServer.touch("application", "501");
        StandInServer.touch("application", "502");
        StandInServer.touch("tour", "103");
        // The expected dates are read after the touches, so they reflect them.
        String appDate = date("applications", "502"), tourDate = date("tours", "103");
        String otherAppDate = date("applications", "501");

        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(SyncWorker.class));

        assertTrue(StandIn.waitFor(() -> tourDate.equals(tourDate(session, "103"))));
        assertEquals(item("organizations", "1042").get("cdn_signature").getAsString(), session.getUser().getCdnSignature());
        // Category 602, which holds tour 103, is expected to take that tour's new date.
        assertEquals(tourDate, categoryDate(session, "602"));
        // both changed apps are kept, not only the one whose reply came last
        assertTrue(StandIn.waitFor(() -> appDate.equals(appJsonDate(session, "502")) && otherAppDate.equals(appJsonDate(session, "501"))));
        assertTrue(updates.contains(false));
        assertFalse(updates.contains(true));
    }

    /** The server's timestamp.json, fetched as the worker fetches it. */
    private static JSONObject timestamp(AppSessionManager session) {
        // A one-element array carries the JSON out of the callback; the empty and error callbacks
        // leave it null, and the wait below then fails.
        JSONObject[] json = new JSONObject[1];
        PlayerAutoSyncRepository repository = new PlayerAutoSyncRepository(RuntimeEnvironment.getApplication());
        repository.setJsonInterface(new AutoSyncListener() {
            @Override
            public void onAutoSyncLoaded(JSONObject jsonResponse) {
                json[0] = jsonResponse;
            }

            @Override
            public void onAutoSyncEmpty() {
            }

            @Override
            public void onError(String message) {
            }
        });
        // Uses the logged-in user's organization id and current CDN signature, as the worker does.
        repository.fetchAutoSyncData(session.getUser().getOrganizationId(), session.getUser().getCdnSignature());
        assertTrue(StandIn.waitFor(() -> json[0] != null));
        return json[0];
    }

    @Test
    public void orgJsonSyncDecisions() throws Exception {
        AppSessionManager session = LoginTest.startSdk();
        Application app = RuntimeEnvironment.getApplication();
        listen(app);
        // OrgJsonUtils is reached through its Kotlin companion object.
        OrgJsonUtils utils = OrgJsonUtils.Companion.getInstance(app);
        // Kept so the org JSON can be put back before the last step, which needs one stored to
        // clear.
        OrgJsonResponse orgJson = session.getOrgJson();

        // category 603 changed (its tour 105 edited), 604 new (with tour 107), 602 removed (tours 103, 104)
        StandInServer.touch("tour", "105");
        String changed = date("tours", "105");
        synchronized (StandInServer.class) {
            JsonObject data = StandInServer.data();
            // Copies leave category 601 and tour 101 unchanged; the new tour 107 is filed under
            // the new category 604.
            JsonObject category = item("categories", "601").deepCopy();
            category.addProperty("category_id", "604");
            data.getAsJsonArray("categories").add(category);
            JsonObject tour = item("tours", "101").deepCopy();
            tour.addProperty("tour_id", "107");
            tour.addProperty("category_id", "604");
            data.getAsJsonArray("tours").add(tour);
            data.getAsJsonArray("categories").remove(item("categories", "602"));
            data.getAsJsonArray("tours").remove(item("tours", "103"));
            data.getAsJsonArray("tours").remove(item("tours", "104"));
        }
        // False here: category and tour changes are merged into the stored data, and the merge is
        // awaited below rather than checked at once.
        assertFalse(utils.isOrgJsonUpdated(timestamp(session)));
        assertTrue(StandIn.waitFor(() -> tourDate(session, "107") != null && changed.equals(tourDate(session, "105"))
                && changed.equals(categoryDate(session, "603")) && categoryDate(session, "604") != null));
        assertNull(categoryDate(session, "602"));
        assertNull(tourDate(session, "103"));
        assertNull(tourDate(session, "104"));
        assertTrue(updates.contains(false));
        assertFalse(updates.contains(true));

        // the server no longer has stored application 502: the org JSON is cleared, a forced refresh sent
        JsonObject app502;
        synchronized (StandInServer.class) {
            app502 = item("applications", "502");
            StandInServer.data().getAsJsonArray("applications").remove(app502);
        }
        // A stored application missing on the server makes the check return true, and the stored
        // org JSON is cleared by the time it returns.
        assertTrue(utils.isOrgJsonUpdated(timestamp(session)));
        assertNull(session.getOrgJson());
        // The forced broadcast is delivered on the main looper, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updates.contains(true));

        // the organization itself was modified
        updates.clear();
        // Updates were cleared above so the last check sees only this step's broadcasts; app 502
        // is restored first so that only the organization's change can cause the result below.
        synchronized (StandInServer.class) {
            StandInServer.data().getAsJsonArray("applications").add(app502);
        }
        session.saveOrgJson(orgJson);
        StandInServer.touch("organization", "1042");
        assertTrue(utils.isOrgJsonUpdated(timestamp(session)));
        assertNull(session.getOrgJson());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updates.contains(true));
    }
}
