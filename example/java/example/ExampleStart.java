/*
 * Runs the SDK end to end under Robolectric as a host app would: StandInServer is started, then
 * HostActivity is launched with key and secret extras and builds the SDK's floating button in
 * onCreate. The test pumps the main looper until tours are stored and the button is in the window.
 * If a tour notification dialog is showing, it answers it, then prints what it found and draws the
 * whole window into a PNG. Nothing is asserted; the printed lines and the image are the output.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.zenvenix.player.R;
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog;
import org.zenvenix.player.restapi.model.User;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.stub.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: a host activity starts the SDK against the stand-in server on this machine, as a
 * host app would. Prints what the SDK did and writes target/example-host.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleStart {
    @Test
    public void start() throws Exception {
        System.out.println("stand-in server at " + StandInServer.start());
        // installing the host app grants its normal permissions
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra(HostActivity.KEY, "acme-7f3c9d2e41b8")
                .putExtra(HostActivity.SECRET, "s3cr3t-Acme-9Qx7LmPz");
        // setup drives the activity through create, start and resume, so HostActivity.onCreate has
        // already built the SDK button by the time get returns.
        HostActivity host = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
        AppSessionManager session = new AppSessionManager(host);
        View decor = host.getWindow().getDecorView();
        // Waits at most 100 rounds. Each round sleeps 100 ms of real time so background work can
        // progress, then runs main-looper tasks due within the next 200 ms. The loop ends once
        // tours are stored and view id 4989 (BinaryIndicatorChecker.INDICATOR_VIEW_ID) is in the
        // window, or after about 10 s real and 20 s looper time.
        for (int i = 0; i < 100 && (session.getTours() == null || decor.findViewById(4989) == null); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        User user = session.getUser();
        System.out.println("user saved: " + (user == null ? "none" : user.getUserEmail()));
        System.out.println("tours stored: " + (session.getTours() == null ? 0 : session.getTours().size()));
        // a tour notification for this screen comes first; the user answers "Watch later"
        DialogFragment notification = (DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(IPSDKNotificationDialog.class.getName());
        // The dialog may be absent or may have no view yet; then nothing is clicked. After the
        // click, one more second of looper time lets the dismissal run.
        if (notification != null && notification.getView() != null) {
            TextView title = notification.getView().findViewById(R.id.tv_notification_preview_guide_title);
            System.out.println("tour notification shown: " + title.getText());
            notification.getView().findViewById(R.id.tv_notification_preview_watch_later).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        View button = decor.findViewById(4989);
        System.out.println("floating button attached: " + (button != null)
                + ", shown: " + (button != null && button.getVisibility() == View.VISIBLE)
                + ", badge shown: " + (button != null && button.findViewById(R.id.tv_binaryIndicator).getVisibility() == View.VISIBLE));

        // The qualifiers give a 360 x 640 dp screen at xhdpi, 2 px per dp, so a full-screen decor
        // draws to a 720 x 1280 bitmap. NATIVE graphics mode makes the drawing real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        File png = new File("target/example-host.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
