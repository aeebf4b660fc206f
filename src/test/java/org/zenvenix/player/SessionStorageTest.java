/*
 * Checks that AppSessionManager keeps its data in the "PlayerSDKPreference" file in encrypted
 * form, and how that data is cleared. Values saved through the session must read back intact while
 * no raw stored value contains them, and stored text that fails to decrypt must read as null.
 * Logout keeps the email and password only when remember-me is on and both are present. Starting
 * the host with a different org key replaces the first org's data. setUp resets the server data
 * before each test and opens the same preference file the session writes, so tests can inspect or
 * tamper with the raw values behind the session.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvenix.player.restapi.model.Tour;
import org.zenvenix.player.restapi.model.User;
import org.zenvenix.player.util.AppSessionManager;

import java.util.Collections;

import app.floating.StringCipher;
import example.HostActivity;

/** J18: AppSessionManager storage through StringCipher, logout, and the wipe on a new org key. */
@RunWith(RobolectricTestRunner.class)
public class SessionStorageTest {
    private AppSessionManager session;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        StandIn.server();
        // The session is built on the application context, yet newOrgKeyWipesOldOrgData reads
        // through it what the host's SDK stored, which relies on both using this one preference
        // file.
        session = new AppSessionManager(RuntimeEnvironment.getApplication());
        // The name and mode must match the file AppSessionManager writes; otherwise the on-disk
        // scans below would walk an empty map and pass without checking anything.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PlayerSDKPreference", 0);
    }

    @Test
    public void valuesReadBackThroughCipher() {
        User user = new Gson().fromJson("{\"user_email\":\"ada@acme.example\",\"role\":\"app_admin\"}", User.class);
        Tour tour = new Gson().fromJson("{\"tour_id\":\"101\",\"tour_url\":\"example.HostActivity\"}", Tour.class);
        session.saveUser(user);
        session.saveTours(Collections.singletonList(tour));
        session.saveCredentials("ada@acme.example", "Harbor#2024");
        assertEquals("ada@acme.example", session.getUser().getUserEmail());
        assertEquals("example.HostActivity", session.getTours().get(0).tour_url);
        assertEquals("Harbor#2024", session.getLoginPassword());
        // nothing readable is on disk
        for (Object value : prefs.getAll().values()) {
            assertFalse(String.valueOf(value).contains("acme") || String.valueOf(value).contains("Harbor"));
        }
        // stored text that does not decrypt reads as nothing
        prefs.edit().putString("user", "bm90IGNpcGhlciB0ZXh0").putString("tour_json", "%%").commit();
        assertNull(session.getUser());
        assertNull(session.getTours());
    }

    @Test
    public void cipherRoundTripAndUndecryptableText() {
        // Only the first argument differs from the cipher on the last line, so a failed decrypt
        // there can come only from that argument.
        StringCipher cipher = StringCipher.create("password", "salt", new byte[16]);
        // The non-ASCII character checks that multibyte text survives encryption and decryption
        // unchanged.
        String plain = "{\"name\":\"Zoë\"}";
        String encrypted = cipher.encrypt(plain);
        assertNotEquals(plain, encrypted);
        assertEquals(plain, cipher.decrypt(encrypted));
        assertNull(cipher.encrypt(null));
        assertNull(cipher.decrypt(null));
        // Malformed input yields null instead of an exception, which lets the session turn
        // unreadable stored values into null.
        assertNull(cipher.decrypt("not base64 !"));
        assertNull(StringCipher.create("other", "salt", new byte[16]).decrypt(encrypted));
    }

    @Test
    public void logoutKeepsCredentialsOnlyWithRememberMe() {
        // These calls fill every field logout is expected to clear or keep, so each assertion
        // below checks a value that really was set.
        session.saveUser(new Gson().fromJson("{\"user_email\":\"ada@acme.example\"}", User.class));
        session.setLogin(true);
        session.saveApplicationId("501");
        session.saveAppName("Field App");
        session.setPlayerMode(true);
        session.saveOrgCredentials(StandIn.KEY, StandIn.SECRET);
        session.saveCredentials("ada@acme.example", "Harbor#2024");
        session.setRememberMeChecked(true);
        // Remember-me is on and both email and password are present, so this logout clears the
        // user, the login and player-mode flags and the app id and name, but keeps the credentials
        // and the org key.
        session.logout();
        assertNull(session.getUser());
        assertFalse(session.isLoggedIn() || session.isPlayerMode());
        assertNull(session.getApplicationId());
        assertNull(session.getAppName());
        assertEquals(StandIn.KEY, session.getOrgKey());
        assertEquals("ada@acme.example", session.getUserMailId());
        assertEquals("Harbor#2024", session.getLoginPassword());

        // remembered but incomplete, or not remembered: both are cleared
        session.saveCredentials("ada@acme.example", null);
        session.logout();
        assertNull(session.getUserMailId());
        session.saveCredentials("ada@acme.example", "Harbor#2024");
        session.setRememberMeChecked(false);
        session.logout();
        assertNull(session.getUserMailId());
        assertNull(session.getLoginPassword());
    }

    @Test
    public void newOrgKeyWipesOldOrgData() {
        HostActivity host = StandIn.host(StandIn.KEY, StandIn.SECRET, false).get();
        // This waits until the first org's tours and client secret are stored, so there is
        // first-org data for the second start to replace.
        assertTrue(StandIn.waitFor(() -> session.getTours() != null && session.getAppClientSecret() != null));
        session.saveCredentials("ada@acme.example", "Harbor#2024");
        session.setRememberMeChecked(true);

        // This key and secret differ from StandIn.KEY and StandIn.SECRET, which makes the SDK
        // treat the start as a new organization.
        Intent other = new Intent(host, HostActivity.class)
                .putExtra(HostActivity.KEY, "other-19ab44c0e6d2")
                .putExtra(HostActivity.SECRET, "s3cr3t-Other-Org-2024-kR8vNw2Tq5Yh3J");
        Robolectric.buildActivity(HostActivity.class, other).setup();
        // the other org's user and (empty) guides replace everything of the first org
        assertTrue(StandIn.waitFor(() -> session.getUser() != null && "2077".equals(session.getUser().getOrganizationId())
                && session.getTours() != null && session.getTours().isEmpty()));
        assertEquals("other-19ab44c0e6d2", session.getOrgKey());
        // App id 501 came from the first org; together with the empty categories and the cleared
        // remember-me state, this shows that even remembered credentials do not survive an org
        // change.
        assertFalse(session.getAppJson().contains("501"));
        assertTrue(session.getCategories().isEmpty());
        assertNull(session.getUserMailId());
        assertFalse(session.isRememberMeChecked());
    }
}
