/*
 * Exercises the one-time-code screen a dual-auth user reaches after the login form: a correct
 * code, the resend countdown, and empty or wrong codes. setUp starts the SDK, opens the home
 * screen, submits the user's credentials through LoginTest helpers and waits until
 * DualAuthOtpFragmentPlayer is resumed, leaving it in the otp field for each test.
 * StandInServer.otp reads the code the server issued for the email, so a test can send the real
 * code or one that surely differs.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenvenix.player.feature.applications.view.PlayerApplicationListFragmentPlayer;
import org.zenvenix.player.feature.dualAuth.view.DualAuthOtpFragmentPlayer;
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.time.Duration;

/** J11: a dual-auth user's login (code 1015) opens the OTP screen; verify and resend. */
@RunWith(RobolectricTestRunner.class)
public class DualAuthTest {
    private static final String EMAIL = "grace@acme.example";
    private IPSDKPlayerHomeActivity home;
    private AppSessionManager session;
    private Fragment otp;

    @Before
    public void setUp() throws Exception {
        session = LoginTest.startSdk();
        home = LoginTest.openHome();
        LoginTest.submit(LoginTest.openLogin(home), EMAIL, "Lattice#77", false);
        // The assignment inside the lambda stores the fragment into the field while polling;
        // requiring isResumed makes sure its view exists before the tests touch it.
        assertTrue(StandIn.waitFor(() -> (otp = home.getSupportFragmentManager()
                .findFragmentByTag(DualAuthOtpFragmentPlayer.class.getSimpleName())) != null && otp.isResumed()));
    }

    /**
     * Types the code, taps send and drains the main looper so the click's immediate effects are
     * visible; answers from the server still need waitFor.
     */
    private void send(String code) {
        ((EditText) otp.requireView().findViewById(R.id.etOtpNumber)).setText(code);
        otp.requireView().findViewById(R.id.btOtpSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void codeFromServerSignsInAndOpensApplicationList() {
        assertEquals(home.getString(R.string.ipsdk_verify_otp_alert_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        send(StandInServer.otp(EMAIL));

        assertTrue(StandIn.waitFor(() -> {
            // The application list is found by its full class name, while the OTP screen was found
            // by its simple name.
            Fragment list = home.getSupportFragmentManager().findFragmentByTag(PlayerApplicationListFragmentPlayer.class.getName());
            return list != null && list.isResumed();
        }));
        assertEquals(EMAIL, session.getUser().getUserEmail());
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void resendSendsNewCodeAndCountsDownSixtySeconds() {
        // The current code is read before resending so it can be compared with the new one.
        String first = StandInServer.otp(EMAIL);
        TextView resend = otp.requireView().findViewById(R.id.tvResendOtp);

        resend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(resend.isEnabled());
        // Right after the tap the link is disabled and the countdown starts at 60 seconds.
        assertEquals(" 60 sec", resend.getText().toString());

        assertTrue(StandIn.waitFor(() -> home.getString(R.string.ipsdk_otp_sends_successfully).equals(ShadowToast.getTextOfLatestToast())));
        assertNotEquals(first, StandInServer.otp(EMAIL));

        // After 30 s the countdown is still running; the further 31 s take it past 60 s in total,
        // after which the link is enabled and reads Resend again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(resend.isEnabled());
        assertTrue(resend.getText().toString().endsWith(" sec"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(resend.isEnabled());
        assertEquals("Resend", resend.getText().toString());
    }

    @Test
    public void emptyAndWrongCodesAreRefused() {
        send("");
        assertEquals(home.getString(R.string.ipsdk_require_otp), ShadowToast.getTextOfLatestToast());
        assertTrue(otp.requireView().findViewById(R.id.btOtpSend).isEnabled());

        String code = StandInServer.otp(EMAIL);
        // Picks a six-digit code that surely differs from the issued one: if the real code is
        // 000000, 111111 is sent instead.
        send(code.equals("000000") ? "111111" : "000000");
        assertTrue(StandIn.waitFor(() -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", ((EditText) otp.requireView().findViewById(R.id.etOtpNumber)).getText().toString());
        assertTrue(otp.isResumed());
        // The session user is still the one startSdk signed in, so a refused code does not replace
        // it.
        assertEquals("sdk@acme.example", session.getUser().getUserEmail());
    }
}
