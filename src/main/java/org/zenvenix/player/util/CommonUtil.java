package org.zenvenix.player.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import app.constants.AppConstants;
import org.zenvenix.player.restapi.model.tourSettings.TourSettings;
import timber.log.Timber;

/**
 * Small helpers shared by the SDK's screens: the debug flag, permission and text checks, system
 * bar insets, keyboard, toasts and dialogs, tour settings parsing and the key-services login token.
 */
public class CommonUtil {

    /**
     * Turns on debug logging across the SDK.
     */
    public static final boolean DEBUG = AppConstants.DEBUG_ENABLED;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Height of the status bar in pixels, or 0 when the system defines none.
     */
    public static int getTopInset(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    /**
     * Height of the navigation bar in pixels, or 0 when the system defines none.
     */
    public static int getBottomInset(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showToast(Context context, String message) {
        if (context == null) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    /**
     * A dialog with a title, a message and up to two buttons; an empty negative label shows only
     * the positive button. Both buttons report to the same listener.
     */
    public static void showAlertDialog(Context context, String title, String message, String positive,
                                       String negative, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener);
        if (!isNullOrEmpty(negative)) {
            builder.setNegativeButton(negative, listener);
        }
        builder.show();
    }

    /**
     * A message with one button.
     */
    public static void showAlertDialog(Context context, String message, String positive,
                                       DialogInterface.OnClickListener listener, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setCancelable(cancelable)
                .show();
    }

    public static void showDialog(Context context, String message, String positive, String negative,
                                  DialogInterface.OnClickListener listener) {
        showAlertDialog(context, null, message, positive, negative, listener);
    }

    public static void showDialog(Context context, String message, String positive,
                                  DialogInterface.OnClickListener listener, boolean cancelable) {
        showAlertDialog(context, message, positive, listener, cancelable);
    }

    public static void showCommonCustomMessage(Context context, String message, String positive,
                                               DialogInterface.OnClickListener listener, boolean cancelable) {
        showAlertDialog(context, message, positive, listener, cancelable);
    }

    /**
     * Reads a tour's tour_settings JSON. A null, "null" or malformed string gives the default
     * settings.
     */
    @NonNull
    public static TourSettings parseTourSettings(String tourSettings) {
        try {
            TourSettings settings = new Gson().fromJson(tourSettings, TourSettings.class);
            if (settings != null) return settings;
        } catch (JsonParseException e) {
            if (DEBUG) Timber.e("Unreadable tour settings: %s", e.getMessage());
        }
        return new TourSettings();
    }

    /**
     * The key-services sign-in token: a JWT signed with HS256 over the secret's UTF-8 bytes,
     * carrying the organization key and the time it was issued; a secret of any length is used as
     * given. A missing key or secret gives null.
     */
    public static String getLoginToken(String key, String secret) {
        if (isNullOrEmpty(key) || isNullOrEmpty(secret)) return null;
        try {
            return JWT.create()
                    .withClaim("key", key)
                    .withIssuedAt(new Date())
                    .sign(Algorithm.HMAC256(secret.getBytes(StandardCharsets.UTF_8)));
        } catch (JWTCreationException e) {
            Timber.e("Login token not made: %s", e.getMessage());
            return null;
        }
    }
}
