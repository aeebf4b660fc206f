/*
 * Walks the profile screen opened from the guide list's Profile menu. It reuses GuideListTest's
 * helpers to start the SDK, open the home activity on the host screen and read dialog text. It
 * checks what the screen loads for the user and organization, then switching player mode off, then
 * logging out, and last an SSO session without logout. Session flags are written directly before
 * each home activity is opened. The status helper calls the server's signature endpoint with an
 * access token to see whether the server still accepts that token.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity;
import org.zenvenix.player.feature.profile.PlayerProfileFragmentPlayer;
import org.zenvenix.player.restapi.model.User;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import example.HostActivity;

/** J8: the profile screen the guide list's Profile menu opens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Query string expected verbatim on each CDN image request the profile makes.
     */
    private static final String SIGNATURE = "?Expires=4102444800&Signature=acme1042standin&Key-Pair-Id=STANDIN";

    /**
     * Returns the view of the fragment the Profile menu shows, and fails unless that fragment is
     * the profile screen.
     */
    private static View openProfile(IPSDKPlayerHomeActivity home) {
        GuideListTest.menu(GuideListTest.shown(home), R.id.ipsdk_action_profile);
        Fragment profile = GuideListTest.shown(home);
        assertTrue(profile instanceof PlayerProfileFragmentPlayer);
        return profile.requireView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int status(String accessToken) throws IOException {
        // The server root comes from a system property, so this call reaches the same server the
        // SDK uses.
        URL url = new URL(System.getProperty("zenvenix.server.root") + "api/v3/organization/signature");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("AccessToken", accessToken);
        // The response code is compared: 200 while the token is accepted, 401 after logout.
        return connection.getResponseCode();
    }

    @Test
    public void profileShowsUserSwitchesModeAndLogsOut() throws IOException {
        AppSessionManager session = GuideListTest.startSdk();
        String host = HostActivity.class.getName();
        session.setPlayerMode(true);
        session.setLogin(true);
        User user = session.getUser();
        // Only the stored role changes; the profile still shows role user, and switching player
        // mode off brings the stored role back to user.
        user.setRole("app_admin");
        session.saveUser(user);
        IPSDKPlayerHomeActivity home = GuideListTest.openHome(host);

        View profile = openProfile(home);
        assertEquals("Acme Player", text(profile, R.id.tv_profilePage_name));
        assertEquals("Role - user", text(profile, R.id.tv_profilePage_role));
        assertEquals("Acme Field Works", text(profile, R.id.tv_profilePage_profileOrg));
        String cdn = "/cdn/media/";
        // Images load asynchronously, so the wait lasts until both the organization logo and the
        // user picture have been requested with the signature.
        assertTrue(StandIn.waitFor(() -> StandInServer.cdnRequests().contains(cdn + "org-1042-logo.png" + SIGNATURE)
                && StandInServer.cdnRequests().contains(cdn + "user-9001.png" + SIGNATURE)));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.iv_profilePage_logoutLabel).getVisibility());

        // a logged-in user sees the player-mode switch; switching it off restores the original
        // role and restarts the screen
        SwitchCompat playerMode = profile.findViewById(R.id.switch_profilePage_playerModeSwitch);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.linearLayout_profilePage_Switch).getVisibility());
        assertTrue(playerMode.isChecked());
        // The click applies the change at once: player mode goes off, the role is restored, and
        // the home activity finishes and starts again.
        playerMode.performClick();
        assertFalse(session.isPlayerMode());
        assertEquals("user", session.getUser().getRole());
        assertTrue(home.isFinishing());
        assertEquals(IPSDKPlayerHomeActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // logout asks first, signs out on the server and resets the session
        session.setPlayerMode(true);
        home = GuideListTest.openHome(host);
        profile = openProfile(home);
        String token = session.getUser().getAccesstoken();
        // Confirms that the token works before logout, so the later 401 comes from the logout.
        assertEquals(200, status(token));
        profile.findViewById(R.id.iv_profilePage_logoutLabel).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.player_logout_confirmation), GuideListTest.dialogMessage());
        // Showing the confirmation does not finish the activity; only the positive button starts
        // the logout.
        assertFalse(home.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        IPSDKPlayerHomeActivity loggingOut = home;
        assertTrue(StandIn.waitFor(loggingOut::isFinishing));
        // The activity finishing marks the end of the logout, after which the server refuses the
        // same token.
        assertEquals(401, status(token));
        assertFalse(session.isPlayerMode());
        assertFalse(session.isLoggedIn());
        assertEquals(IPSDKPlayerHomeActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // an SSO session shows the Profile menu but no logout
        session.setSsoLogin(true);
        home = GuideListTest.openHome(host);
        Toolbar toolbar = GuideListTest.shown(home).requireView().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.ipsdk_action_profile).isVisible());
        profile = openProfile(home);
        assertEquals(View.GONE, profile.findViewById(R.id.iv_profilePage_logoutLabel).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.iv_profilePage_logoutImage).getVisibility());
    }
}
