/*
 * Static helpers that the floating button code and others call for Android plumbing: connectivity
 * and foreground checks, storage permission, local broadcasts, soft keyboard control, file size,
 * and a tree walk that hides the keyboard when a non-text view is touched. The methods keep no
 * state of their own; each works only through the Context, Activity or View passed in.
 */
package app.floating;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.List;

import org.zenvenix.player.util.CommonUtil;

import timber.log.Timber;

public class AndroidUtils {
    /**
     * Request code sent with the storage permission request; the activity's
     * onRequestPermissionsResult gets it back to tell this request apart from others.
     */
    private static final int STORAGE_REQUEST_CODE = 2;

    public static boolean isNetworkAvailable(Context context) {
        // Without the INTERNET permission the answer is false before the connectivity service is
        // consulted.
        if (context != null && context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only an active network that reports itself connected counts, so a network that is still
        // connecting gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void requestStoragePermission(Activity context, Context mContext) {
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
    }

    public static boolean hasStoragePermission(Activity context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAppInForeground(Activity context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        // The system may return null here, which is treated as not in the foreground.
        if (runningAppProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            // A match needs both foreground importance and a process named exactly like this
            // package.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                if (CommonUtil.DEBUG) {
                    Log.e("app", packageName);
                }
                return true;
            }
        }
        return false;
    }

    public static void sendLocalBroadcast(Context context, Intent intent){
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Hides the keyboard from whichever view holds focus and does nothing when no view does; a
     * null pointer, such as a missing input method service, is swallowed and logged only in debug
     * builds.
     */
    public static void hideKeyboard(FragmentActivity context){
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = context.getCurrentFocus();
            if (view != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (NullPointerException e) {
            if (CommonUtil.DEBUG) {
                Timber.d("NullPointerException when try to hide soft keyboard: " + e);
            }
        }
    }

    public static void showKeyboard(View view, Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // SHOW_FORCED toggles the keyboard open; any exception is swallowed and logged
                // only in debug builds.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }catch (Exception e) {
            if (CommonUtil.DEBUG) {
                Timber.d("NullPointerException when try to show soft keyboard: " + e);
            }
        }
    }

    /**
     * Uses the given view's window token instead of the focused view, so it works from a touch
     * listener whose view does not hold focus.
     */
    public static void hideKeyboardForView(View view, FragmentActivity context){
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (NullPointerException e) {
            if (CommonUtil.DEBUG) {
                Timber.d("NullPointerException when try to hide soft keyboard: " + e);
            }
        }
    }

    public static float getFileSizeMb(String filepath) {
        float fileSizeInKB=0, fileSizeInMB=0;

        try {
            // The byte count is divided by 1024 in integer arithmetic before conversion, so only
            // whole kilobytes remain: 1,572,864 bytes gives 1536 KB and then 1.5 MB, while 1023
            // bytes gives 0. File.length() returns 0 for a missing file, which also yields 0.
            fileSizeInKB = Float.parseFloat(String.valueOf(new File(filepath).length() / 1024));
            return fileSizeInMB = fileSizeInKB / 1024;
        } catch (Exception e) {
            if (CommonUtil.DEBUG) {
                Timber.e("Exception caught when try to getFileSize:  " + e.getMessage());
            }
        }

        return fileSizeInMB;
    }

    /**
     * Walks the view tree depth first: every view except an EditText gets a touch listener that
     * hides the keyboard, replacing any touch listener it had, and each child of a ViewGroup is
     * visited, nested groups included. Text fields are skipped so that touching one does not hide
     * the keyboard.
     */
    public static void setupKeyboardDismiss(View view, final FragmentActivity activity) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboardForView(v, activity);
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            ViewGroup scanGroup = (ViewGroup) view;
            for (int i = 0; i < scanGroup.getChildCount(); i++) {
                View innerView = scanGroup.getChildAt(i);
                setupKeyboardDismiss(innerView, activity);
            }
        }
    }


}
