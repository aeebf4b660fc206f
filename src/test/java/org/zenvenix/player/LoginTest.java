/*
 * Exercises the SDK login screen inside the home activity against the StandIn server. It covers a
 * remembered sign-in, a user from another organization, leaving the screen before the answer
 * arrives, and local input checks followed by a refused password. setUp gives every test fresh SDK
 * state through startSdk and a new home activity. The package-visible static helpers can be
 * reused, and each UI helper ends by idling the main looper. Server answers still arrive off the
 * main thread, so their effects are awaited with StandIn.waitFor.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenvenix.player.feature.autoSync.OrgJsonUtils;
import org.zenvenix.player.feature.applications.view.PlayerApplicationListFragmentPlayer;
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity;
import org.zenvenix.player.feature.login.LoginFragmentPlayer;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicReference;

import app.api.ApiClient;
import app.api.ApiRepository;

/** J10: the login screen opened from the home activity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Rebuilt before each test by setUp; the static helpers take it as an argument instead of
     * reading this field.
     */
    private IPSDKPlayerHomeActivity home;
    /**
     * Session of the host started in startSdk; tests compare its stored user and flags before and
     * after a login to see whether anything changed.
     */
    private AppSessionManager session;

    @Before
    public void setUp() throws Exception {
        session = startSdk();
        home = openHome();
    }

    /**
     * A new process for each test: the stand-in's data is reset and the SDK singletons that an
     * earlier test in this JVM built on its own application are dropped. Then the host starts the
     * SDK (J1) and this waits for the user and the tours.
     */
    static AppSessionManager startSdk() throws ReflectiveOperationException {
        // Must run before the host starts; otherwise the SDK would reuse clients built on an
        // earlier test's application.
        newProcess();
        AppSessionManager session = new AppSessionManager(StandIn.host(StandIn.KEY, StandIn.SECRET, false).get());
        // Starting the host is asynchronous, so returning before the user and the tours are stored
        // would let a test's first asserts race the startup.
        assertTrue(StandIn.waitFor(() -> session.getUser() != null && session.getTours() != null));
        return session;
    }

    static void newProcess() throws ReflectiveOperationException {
        StandIn.server();
        OrgJsonUtils.Companion.setInstance(null);
        // Clears by reflection every static field of ApiRepository and ApiClient whose type is
        // that class itself, so the next access builds a new instance; static fields of other
        // types are left as they are.
        for (Class<?> type : new Class<?>[]{ApiRepository.class, ApiClient.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                    // setAccessible is needed because the field may not be public.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** The home activity. */
    static IPSDKPlayerHomeActivity openHome() {
        // setup() takes the activity through create, start and resume, so its fragments can be
        // added at once.
        return Robolectric.buildActivity(IPSDKPlayerHomeActivity.class).setup().get();
    }

    /** Opens the login screen the way the SDK does and returns it. */
    static LoginFragmentPlayer openLogin(IPSDKPlayerHomeActivity home) {
        LoginFragmentPlayer login = new LoginFragmentPlayer();
        // The fragment's class name is passed as its tag, the same tag tests use to find fragments
        // by class.
        home.onFragmentSelected(login, LoginFragmentPlayer.class.getName());
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** Types the credentials, sets remember me and taps Login. */
    static void submit(Fragment login, String email, String password, boolean remember) {
        ((EditText) login.requireView().findViewById(R.id.edt_LoginScreen_emailField)).setText(email);
        ((EditText) login.requireView().findViewById(R.id.edt_LoginScreen_passwordField)).setText(password);
        ((CheckBox) login.requireView().findViewById(R.id.rememberMeCheckBox)).setChecked(remember);
        // The click runs the input checks and, if they pass, sends the request; idling covers only
        // the main thread, so results that depend on the server still need waitFor.
        login.requireView().findViewById(R.id.btLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment applicationList() {
        return home.getSupportFragmentManager().findFragmentByTag(PlayerApplicationListFragmentPlayer.class.getName());
    }

    @Test
    public void signInOpensApplicationListAndRemembersCredentials() {
        submit(openLogin(home), "ada@acme.example", "Harbor#2024", true);

        // Both checks are needed, because the fragment can be found before it has been resumed.
        assertTrue(StandIn.waitFor(() -> applicationList() != null && applicationList().isResumed()));
        assertEquals("ada@acme.example", session.getUser().getUserEmail());
        assertTrue(session.isLoggedIn());
        assertEquals("app_admin", session.getUser().getOriginal_role());

        // remember me: the next login screen comes back filled in
        LoginFragmentPlayer again = openLogin(home);
        // A new login fragment is filled from what remember me stored during the first sign-in,
        // including the checkbox state.
        assertEquals("ada@acme.example", ((EditText) again.requireView().findViewById(R.id.edt_LoginScreen_emailField)).getText().toString());
        assertEquals("Harbor#2024", ((EditText) again.requireView().findViewById(R.id.edt_LoginScreen_passwordField)).getText().toString());
        assertTrue(((CheckBox) again.requireView().findViewById(R.id.rememberMeCheckBox)).isChecked());
    }

    @Test
    public void userOfAnotherOrganizationGetsErrorDialog() {
        submit(openLogin(home), "linus@other.example", "Kernel#1991", false);

        // The dialog appears only after the server answers, hence the wait.
        assertTrue(StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.ipsdk_different_organization), shadowOf(dialog).getMessage().toString());
        // The stored user is still the SDK user from startSdk, so the refused sign-in left the
        // session as it was.
        assertEquals("sdk@acme.example", session.getUser().getUserEmail());
        assertNull(applicationList());
    }

    @Test
    public void leavingWhileSigningInKeepsTheAppRunning() throws InterruptedException {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // The current handler is kept so that it can be put back; until then any exception thrown
        // on this thread is recorded instead of ending the test.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> crash.set(error));
        submit(openLogin(home), "grace@acme.example", "Lattice#77", false);
        // Popping immediately removes the login screen while its request is still in flight.
        home.getSupportFragmentManager().popBackStackImmediate();

        // the answer (code 1015, an OTP sent) arrives after the login screen is gone
        assertTrue(StandIn.waitFor(() -> StandInServer.otp("grace@acme.example") != null));
        // The server has stored the OTP, but its answer may not have been handled yet; the pause
        // and the idle let that late callback run against the removed fragment.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.currentThread().setUncaughtExceptionHandler(handler);
        assertNull(crash.get());
        assertEquals("sdk@acme.example", session.getUser().getUserEmail());
    }

    @Test
    public void inputRulesAndWrongPassword() {
        LoginFragmentPlayer login = openLogin(home);

        submit(login, "  ", "Harbor#2024", false);
        assertEquals(home.getString(R.string.ipsdk_invalid_email), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts ensures the next assertion sees only the toast raised by the next
        // submit.
        ShadowToast.reset();
        // An address with nothing after the domain's name gets the same invalid-email toast as a
        // blank one.
        submit(login, "ada@acme", "Harbor#2024", false);
        assertEquals(home.getString(R.string.ipsdk_invalid_email), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // This password is refused locally with the require-password toast before any request is
        // made.
        submit(login, "ada@acme.example", "Harbor", false);
        assertEquals(home.getString(R.string.ipsdk_require_password), ShadowToast.getTextOfLatestToast());
        // none of these reached the server or left the screen
        assertTrue(login.requireView().findViewById(R.id.btLogin).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // a wrong password is sent, refused by the server, shown, and turns remember me off
        submit(login, "ada@acme.example", "Harbor#2025", true);
        assertTrue(StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("Invalid email or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Remember me was checked for this submit, yet after the refusal the session reports it as
        // off.
        assertFalse(session.isRememberMeChecked());
        assertEquals("sdk@acme.example", session.getUser().getUserEmail());
        assertNull(applicationList());
        // The button is enabled again after the error, so the user can retry.
        assertTrue(login.requireView().findViewById(R.id.btLogin).isEnabled());
    }
}
