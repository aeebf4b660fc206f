/*
 * Checks that SdkFloatingButton.Builder rejects bad constructor arguments, each with its own
 * IllegalArgumentException message. It also checks that starting the SDK with a secret the server
 * refuses leaves no signed-in user and no floating button, and that the refused sign-in reaches
 * the caller as an error.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.zenvenix.player.restapi.model.LogInBody;
import org.zenvenix.player.util.AppSessionManager;

import java.time.Duration;

import app.api.ApiRepository;
import app.floating.SdkFloatingButton;
import example.HostActivity;

/** Builder's argument checks and a start with a wrong secret. */
@RunWith(RobolectricTestRunner.class)
public class BuilderChecksTest {

    @Before
    public void setUp() {
        // Runs before each test, so the sign-in requests in wrongSecretLeavesNoUserAndNoButton
        // reach the server StandIn brings up.
        StandIn.server();
    }

    private static void assertRejected(String message, ThrowingRunnable build) {
        // assertThrows returns the thrown exception, so comparing its message pins which check
        // fired, not just that some IllegalArgumentException was thrown.
        assertEquals(message, assertThrows(IllegalArgumentException.class, build).getMessage());
    }

    @Test
    public void builderChecksItsArguments() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // A null context is reported before any other argument is looked at.
        assertRejected("Context must not be null.",
                () -> new SdkFloatingButton.Builder(null, StandIn.KEY, StandIn.SECRET, false));
        // Denying INTERNET on the application makes the permission check fail even with a valid
        // activity; the grant two steps below restores it so the later checks get past it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        assertRejected("INTERNET permission is required.",
                () -> new SdkFloatingButton.Builder(activity, StandIn.KEY, StandIn.SECRET, false));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertRejected("organizationKey must not be null or empty.",
                () -> new SdkFloatingButton.Builder(activity, "", StandIn.SECRET, false));
        // With the last argument true, a null key is reported as a missing token rather than a
        // missing organization key, so that flag changes which check the key meets.
        assertRejected("Token must not be null or empty.",
                () -> new SdkFloatingButton.Builder(activity, null, StandIn.SECRET, true));
    }

    @Test
    public void wrongSecretLeavesNoUserAndNoButton() {
        HostActivity host = StandIn.host(StandIn.KEY, "not-the-secret-but-long-enough-0123456", false).get();
        // the key-services sign-in answers 401 and the SDK logs the rejection
        assertTrue(StandIn.waitFor(() -> !ShadowLog.getLogsForTag("PlayerSDK").isEmpty()));
        // Lets 500 ms of main-looper time pass so work posted after the logged rejection has run
        // before the user and button are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(new AppSessionManager(host).getUser());
        // The floating button is looked up by its view id on the decor view; null means it was
        // never attached.
        assertNull(host.getWindow().getDecorView().findViewById(4989));
        // the refused sign-in ends in an error, not in silence
        Throwable[] refused = new Throwable[1];
        // A one-element array lets the lambda record the error, since a lambda can only capture
        // effectively final locals; the success callback is empty because only the error path is
        // expected.
        ApiRepository.getInstance(host).logIn(new LogInBody()).subscribe(r -> { }, e -> refused[0] = e);
        assertTrue(StandIn.waitFor(() -> refused[0] != null));
    }
}
