/*
 * Drives the floating button the SDK attaches to a host activity: hiding under the tour
 * notification, drag versus tap, routing a tap to the home screen, hiding while PlayerService
 * runs, the app-visibility broadcast, login retry after logout, snapping back inside the screen
 * and surviving a rotation. A fixed 360x640 dp screen keeps drag coordinates predictable. setUp
 * calls LoginTest.newProcess before each test. The helpers find the button by view id, send raw
 * touch events, advance the looper and set whether the process counts as foreground through the
 * ActivityManager shadow.
 */
package org.zenvenix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.zenvenix.player.feature.PlayerService;
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity;
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.player.util.CommonUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.constants.AppConstants;
import example.HostActivity;

/** J3: the floating button on a host activity after the SDK start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FloatingButtonTest {

    @Before
    public void setUp() throws ReflectiveOperationException {
        LoginTest.newProcess();
    }

    private static View button(Activity activity) {
        // Returns null when the SDK has not attached the button to this activity's decor view, as
        // on SDK screens.
        return activity.getWindow().getDecorView().findViewById(4989);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0. MotionEvent.obtain draws from a shared pool, so the
        // event is recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle() {
        // Advancing 600 ms of looper time lets delayed posts from attach and visibility changes
        // run; a plain idle() runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void foreground(Activity activity, boolean foreground) {
        // Reports a single running process with this package and pid, marked foreground or cached,
        // so code that asks ActivityManager whether the app is in front gets the chosen answer.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), Process.myPid(), null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private static void watchLater(HostActivity host) {
        ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(IPSDKNotificationDialog.class.getName()))
                .requireView().findViewById(R.id.tv_notification_preview_watch_later).performClick();
        // Answering Watch later dismisses the notification, after which the button must become
        // visible again.
        assertTrue(StandIn.waitFor(() -> button(host).getVisibility() == View.VISIBLE));
    }

    @Test
    public void buttonDragsTapsAndHides() {
        ActivityController<HostActivity> controller = StandIn.host(StandIn.KEY, StandIn.SECRET, false);
        HostActivity host = controller.get();
        AppSessionManager session = new AppSessionManager(host);

        // the screen's tour notification comes up and hides the button; answering it shows it again
        assertTrue(StandIn.waitFor(() -> IPSDKNotificationDialog.Companion.isDialogShowing()
                && button(host) != null && button(host).getVisibility() == View.GONE));
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(IPSDKNotificationDialog.class.getName());
        dialog.requireView().findViewById(R.id.tv_notification_preview_watch_later).performClick();
        assertTrue(StandIn.waitFor(() -> button(host).getVisibility() == View.VISIBLE));
        View button = button(host);
        // stored tours route to this screen
        assertEquals(View.VISIBLE, button.findViewById(R.id.tv_binaryIndicator).getVisibility());

        // a drag moves it inside the screen; a move past the edge is ignored; no tap
        float x = button.getX();
        float y = button.getY();
        // Moving the pointer from (300, 300) to (260, 270) shifts the button by (-40, -30); the
        // 0.5 px delta absorbs rounding.
        touch(button, MotionEvent.ACTION_DOWN, 300, 300);
        touch(button, MotionEvent.ACTION_MOVE, 260, 270);
        assertEquals(x - 40, button.getX(), 0.5);
        assertEquals(y - 30, button.getY(), 0.5);
        // A move 5000 px to the right would put the button past the edge of the 360 dp screen, so
        // it is dropped and x stays at x - 40.
        touch(button, MotionEvent.ACTION_MOVE, 300 + 5000, 300);
        assertEquals(x - 40, button.getX(), 0.5);
        touch(button, MotionEvent.ACTION_UP, 260, 270);
        // No activity was started, so a release after a drag is not taken as a tap.
        assertNull(shadowOf(host).getNextStartedActivity());

        // a tap saves the screen and opens the home screen
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        // A 3 px move between down and up still counts as a tap.
        touch(button, MotionEvent.ACTION_UP, 103, 97);
        // The tap saves the host's class name as the current screen, the value the guide list
        // later filters tours on.
        assertEquals(HostActivity.class.getName(), session.getCurrentScreen());
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(IPSDKPlayerHomeActivity.class.getName(), started.getComponent().getClassName());
        // SDK screens get no button
        IPSDKPlayerHomeActivity home = Robolectric.buildActivity(IPSDKPlayerHomeActivity.class, started).setup().get();
        idle();
        assertNull(button(home));

        // hidden while the guide player runs
        foreground(host, true);
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class).create();
        // With the app in front and PlayerService created, a pause and resume make the host apply
        // the hidden state.
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, button(host).getVisibility());
        // Destroying the service lets the button show again on the later resume.
        player.destroy();

        // pause and resume send the app-visibility broadcast when it changes
        List<Boolean> visible = new ArrayList<>();
        // Records each isAppVisibleKey extra sent with appStatusEvent, reading false when the
        // extra is absent.
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                visible.add(intent.getBooleanExtra(AppConstants.isAppVisibleKey, false));
            }
        }, new IntentFilter(AppConstants.appStatusEvent));
        foreground(host, false);
        controller.pause();
        idle();
        foreground(host, true);
        controller.resume();
        idle();
        // One broadcast per change: false on the pause while cached, true on the resume while
        // foreground.
        assertEquals(Arrays.asList(false, true), visible);
        assertEquals(View.VISIBLE, button(host).getVisibility());

        // after a logout a tap retries the login with the stored key and secret
        session.logout();
        touch(button(host), MotionEvent.ACTION_DOWN, 10, 10);
        touch(button(host), MotionEvent.ACTION_UP, 10, 10);
        // A tap after logout shows Initializing instead of opening the home screen, and waitFor
        // then sees the sign-in restore a user.
        assertEquals("Initializing", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(StandIn.waitFor(() -> session.getUser() != null));
    }

    @Test
    public void buttonSnapsInsideAndOutlivesRotation() {
        ActivityController<HostActivity> controller = StandIn.host(StandIn.KEY, StandIn.SECRET, false);
        HostActivity host = controller.get();
        assertTrue(StandIn.waitFor(() -> IPSDKNotificationDialog.Companion.isDialogShowing() && button(host) != null));
        watchLater(host);

        // dragged to the bottom edge, it comes back inside the screen on the next attach
        View button = button(host);
        // The usable bottom edge is the decor view's height minus the bottom inset.
        int bottom = host.getWindow().getDecorView().getHeight() - CommonUtil.getBottomInset(host);
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        // Moving by bottom minus y from a down at (0, 0) puts the button's top on that edge, so
        // most of it lies off screen.
        touch(button, MotionEvent.ACTION_MOVE, 0, bottom - button.getY());
        controller.pause().resume();
        idle();
        // After pause and resume the button is placed with its top at bottom minus its height,
        // fully inside; for example, a bottom of 1200 and a height of 150 give y 1050.
        assertEquals(bottom - button.getLayoutParams().height, button(host).getY(), 0.5);

        // a rotation recreates the host but does not stop the player service
        controller.recreate();
        idle();
        // No stopped service is recorded on the application, so recreate did not stop
        // PlayerService.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        // The recreated host shows the notification again, and answering it brings the button
        // back.
        watchLater(controller.get());
    }
}
