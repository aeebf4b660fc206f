package app.indicator;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.zenvenix.player.R;
import org.zenvenix.player.restapi.model.Tour;
import org.zenvenix.player.util.AppSessionManager;

import java.util.List;

import app.floating.AndroidUtils;
import app.floating.SdkFloatingButton;

/**
 * Builds the floating button (view id 4989 with its tv_binaryIndicator badge) and answers the
 * questions around it. The badge rule: a stored tour routes to a screen when its tour_url equals
 * the activity's class name, as for tour notifications.
 */
public class BinaryIndicatorChecker {
    public static final int INDICATOR_VIEW_ID = 4989;

    /**
     * The view is inflated against the activity's decor view for its layout params but not added;
     * the caller places and adds it.
     */
    public View createIndicatorView(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View indicatorView = LayoutInflater.from(activity).inflate(R.layout.ipsdk_floating_button, decorView, false);
        indicatorView.setId(INDICATOR_VIEW_ID);
        return indicatorView;
    }

    /**
     * True while the app's own process is in the foreground.
     */
    public boolean isVisibleFor(Activity activity) {
        return AndroidUtils.isAppInForeground(activity);
    }

    public boolean isIndicatorEnabled(Activity activity) {
        if (activity == null) return false;
        List<Tour> tours = new AppSessionManager(activity).getTours();
        if (tours == null) return false;
        String screen = activity.getClass().getName();
        for (Tour tour : tours) {
            if (screen.equals(tour.tour_url)) return true;
        }
        return false;
    }

    public boolean isIndicatorVisible(Activity activity) {
        return isIndicatorEnabled(activity);
    }

    /**
     * The view's rectangle in its parent's coordinates, moves included.
     */
    public Rect getBounds(View view) {
        Rect bounds = new Rect();
        view.getHitRect(bounds);
        return bounds;
    }

    /**
     * The decor view of the SDK's current activity, which holds the floating button.
     */
    public View getRootView() {
        return getActivity().getWindow().getDecorView();
    }

    public Activity getActivity() {
        return SdkFloatingButton.currentActivity;
    }
}
