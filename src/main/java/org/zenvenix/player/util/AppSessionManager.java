/*
 * Persists the player's session and cached server data in one SharedPreferences file, with one key
 * per value. Model objects and lists are turned into JSON with Gson. Most strings holding user,
 * app, org or credential data go through cipher.encrypt before they are stored and cipher.decrypt
 * after they are read, while flags, counters, ids, names and org keys are stored as given. Every
 * write goes through the one shared editor and is followed by apply and commit. logout resets the
 * session keys but can keep remembered credentials, and clearAll wipes the whole file.
 */
package org.zenvenix.player.util;

import app.floating.StringCipher;
import app.floating.SdkFloatingButton;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.zenvenix.player.restapi.model.CategoryData;
import org.zenvenix.player.restapi.model.OrgJsonResponse;
import org.zenvenix.player.restapi.model.Tour;
import org.zenvenix.player.restapi.model.User;

import timber.log.Timber;

public class AppSessionManager {
    /**
     * Public so callers can reach it; each key written here through encrypt is read back only
     * through decrypt of this same field.
     */
    public StringCipher cipher;
    // Shared pref mode
    private int PRIVATE_MODE = 0;
    // Shared Preferences
    private SharedPreferences appPreferences;
    // Editor for Shared preferences
    private SharedPreferences.Editor editor;
    // Context
    private Context _context;
    /**
     * Renaming this file or any key below makes earlier stored values unreachable, since reads
     * look only under the current names.
     */
    private final static String PREFERENCE_NAME = "PlayerSDKPreference";

    private final static String USER_KEY = "user";
    private final static String EVENT_LIST_KEY = "event_list";
    private final static String APP_CLIENT_ID_KEY = "appClientId";
    private final static String IS_LOGIN_KEY = "isLogin";
    private final static String APPLICATION_ID_KEY = "application_id";
    private final static String APP_NAME_KEY = "app_name";
    private final static String IS_APP_CLIENT_ID_SAVED_KEY = "isAppClientIdSaved";
    private final static String APP_CLIENT_SECRET_KEY = "appClientSecret";
    private final static String SECRET_KEY_KEY = "secret_key";
    private final static String ORG_KEY_KEY = "org_key";
    private final static String IS_ACCESSIBILITY_ENABLE_KEY = "isAccessibilityEnable";
    private final static String STEP_COUNT_KEY = "step_count";
    private final static String CURRENT_SCREEN_KEY = "current_screen";
    private final static String REMEMBER_ME_KEY = "is_remember_me_checked";
    private final static String USER_MAIL_ID_KEY = "user_mail_id";
    private final static String LOG_IN_PASSWORD_KEY = "log_in_password";
    private final static String IS_SSO_LOGIN_KEY = "is_sso_login";
    private final static String IS_PLAYER_MODE_KEY = "is_player_mode";
    private final static String IS_PLAYER_SDK_KEY = "is_player_sdk";
    private final static String ORG_JSON_KEY = "org_json";
    private final static String APP_JSON_KEY = "app_json";
    private final static String CATEGORY_JSON_KEY = "category_json";
    private final static String TOUR_JSON_KEY = "tour_json";
    private final static String NOTIFICATION_STATUS_LIST_KEY = "notification_status_list";
    private final static String LAST_UPDATED_TIME_KEY = "last_updated_time";

    // Constructor
    public AppSessionManager(Context context) {
        this._context = context;
        // Built before the preferences are opened, so every getter and setter can encrypt or
        // decrypt from the first call.
        cipher = StringCipher.create("CIPHER_PASSWORD_PLACEHOLDER", "CIPHER_SALT_PLACEHOLDER", new byte[16]);
        appPreferences = _context.getSharedPreferences(PREFERENCE_NAME, PRIVATE_MODE);
        // One editor is kept for the object's lifetime and shared by every setter, so edits queued
        // by one method are written out by the next apply or commit.
        editor = appPreferences.edit();
    }

    /**
     * Gson serializes the whole User, including its email and password fields, and the JSON is
     * then encrypted under the user key; passing null, as logout does, stores Gson's text for null
     * instead of removing the key.
     */
    public void saveUser(User loggedInUser) {
        Gson gson = new Gson();
        String jsonUser = gson.toJson(loggedInUser);
        editor.putString(USER_KEY, cipher.encrypt(jsonUser));
        editor.apply();
        editor.commit();
    }

    /**
     * Returns null when decryption gives nothing; otherwise Gson builds a User from the JSON, and
     * fields missing from it keep their defaults.
     */
    public User getUser() {
        User user = null;
        String userString = appPreferences.getString(USER_KEY, null);
        userString = cipher.decrypt(userString);
        if (userString != null) {
            Gson gson = new Gson();
            user = gson.fromJson(userString, User.class);
        }
        return user;
    }

    /**
     * Encrypted like the user, and read back by getAppClientId.
     */
    public void saveAppClientId(String val) {
        editor.putString(APP_CLIENT_ID_KEY, cipher.encrypt(val));
        editor.apply();
        editor.commit();
    }

    public void setLogin(boolean isLoggedIn) {
        editor.putBoolean(IS_LOGIN_KEY, isLoggedIn);
        editor.apply();
        editor.commit();
    }

    public void setPlayerMode(boolean isPlayerMode) {
        editor.putBoolean(IS_PLAYER_MODE_KEY, isPlayerMode);
        editor.apply();
        editor.commit();
    }

    public boolean isPlayerMode() {
        return appPreferences.getBoolean(IS_PLAYER_MODE_KEY, false);
    }

    public void setPlayerSdk(boolean isPlayerSdk) {
        editor.putBoolean(IS_PLAYER_SDK_KEY, isPlayerSdk);
        editor.apply();
        editor.commit();
    }

    public boolean isPlayerSdk() {
        return appPreferences.getBoolean(IS_PLAYER_SDK_KEY, false);
    }

    public boolean isLoggedIn() {
        return appPreferences.getBoolean(IS_LOGIN_KEY, false);
    }

    public void saveOrgJson(OrgJsonResponse orgJsonResponse) {
        Gson gson = new Gson();
        String orgJson = gson.toJson(orgJsonResponse);
        editor.putString(ORG_JSON_KEY, cipher.encrypt(orgJson));
        editor.apply();
        editor.commit();
    }

    /**
     * Stored without encryption, so getLastUpdatedTime reads it directly.
     */
    public void saveLastUpdatedTime(String time) {
        editor.putString(LAST_UPDATED_TIME_KEY, time);
        editor.apply();
        editor.commit();
    }

    public String getLastUpdatedTime() {
        return appPreferences.getString(LAST_UPDATED_TIME_KEY, null);
    }

    /**
     * Mirrors getUser for the org JSON: it decrypts, then Gson parses the text into
     * OrgJsonResponse, or the method returns null.
     */
    public OrgJsonResponse getOrgJson() {
        OrgJsonResponse orgJsonResponse = null;

        String orgString = appPreferences.getString(ORG_JSON_KEY, null);
        orgString = cipher.decrypt(orgString);
        if (orgString != null) {
            Gson gson = new Gson();
            orgJsonResponse = gson.fromJson(orgString, OrgJsonResponse.class);
        }
        return orgJsonResponse;
    }

    /**
     * Stores the app JSON text as given, encrypted but not parsed; getAppJson returns it decrypted
     * as a String.
     */
    public void saveAppJson(String appJson) {
        editor.putString(APP_JSON_KEY, cipher.encrypt(appJson));
        editor.apply();
        editor.commit();
    }

    public String getAppJson() {
        String appString = appPreferences.getString(APP_JSON_KEY, null);
        return cipher.decrypt(appString);
    }

    public void saveCategories(List<CategoryData> categories) {
        Gson gson = new Gson();
        String jsonCategories = gson.toJson(categories);
        editor.putString(CATEGORY_JSON_KEY, cipher.encrypt(jsonCategories));
        editor.apply();
        editor.commit();
    }

    /**
     * Starts from an empty list, so a failure in reading, decrypting or parsing returns an empty
     * list and does not throw; if Gson returns null, the caller gets null.
     */
    public List<CategoryData> getCategories() {
        List<CategoryData> categories = new ArrayList<>();
        try {
            // TypeToken keeps the element type, so Gson builds CategoryData objects and not
            // generic maps.
            Type listType = new TypeToken<List<CategoryData>>() {
            }.getType();
            String categoryString = appPreferences.getString(CATEGORY_JSON_KEY, null);
            categoryString = cipher.decrypt(categoryString);
            Gson gson = new Gson();
            categories = gson.fromJson(categoryString, listType);
        } catch (Exception e) {
            if (CommonUtil.DEBUG)
                Timber.e("Exception caught in getCategories");
        }
        return categories;
    }

    public void saveTours(List<Tour> tours) {
        Gson gson = new Gson();
        String jsonTours = gson.toJson(tours);
        editor.putString(TOUR_JSON_KEY, cipher.encrypt(jsonTours));
        editor.apply();
        editor.commit();
    }

    /**
     * Works like getCategories, with a List<Tour> TypeToken and the tour key; the same empty-list
     * fallback applies on failure.
     */
    public List<Tour> getTours() {
        List<Tour> tours = new ArrayList<>();
        try {
            Type listType = new TypeToken<List<Tour>>() {
            }.getType();
            String tourString = appPreferences.getString(TOUR_JSON_KEY, null);
            tourString = cipher.decrypt(tourString);
            Gson gson = new Gson();
            tours = gson.fromJson(tourString, listType);
        } catch (Exception e) {
            if (CommonUtil.DEBUG)
                Timber.e("Exception caught in getCategories");
        }
        return tours;
    }

    public void saveNotificationStatusList(String notificationStatusJson) {
        editor.putString(NOTIFICATION_STATUS_LIST_KEY, cipher.encrypt(notificationStatusJson));
        editor.apply();
        editor.commit();
    }

    /**
     * Returns an empty JSONObject if the stored text is absent or fails to decrypt or parse.
     */
    public JSONObject getNotificationStatusList() {
        JSONObject jObject = new JSONObject();
        try {
            String jString = appPreferences.getString(NOTIFICATION_STATUS_LIST_KEY, null);
            jString = cipher.decrypt(jString);
            Timber.e("Notification list $%s", jString);
            jObject = new JSONObject(jString);
        } catch (Exception e) {
            if (CommonUtil.DEBUG)
                Timber.e("Exception caught in getCategories");
        }
        return jObject;
    }

    /**
     * Stored as a plain int; getStepCount returns 0 when none was saved.
     */
    public void saveStepCount(int stepCount) {
        editor.putInt(STEP_COUNT_KEY, stepCount);
        editor.apply();
        editor.commit();
    }

    /**
     * The order is: login flag off, then application id, app name, user, player mode, org JSON and
     * last-updated time reset, then the floating button's session state cleared, then credentials
     * handled. Tours, categories, app JSON, client id and secret, org keys and step count are left
     * in place.
     */
    public void logout() {
        setLogin(false);
        saveApplicationId(null);
        saveAppName(null);
        saveUser(null);
        setPlayerMode(false);
        saveOrgJson(null);
        saveLastUpdatedTime(null);
        SdkFloatingButton.clearSessionState();
        // Credentials survive only when remember-me is on and both the mail id and the password
        // decrypt to non-null values. For example, remember-me on with a saved mail id but no
        // password wipes both, and remember-me off wipes both even when both are present.
        if (!isRememberMeChecked() || getUserMailId() == null || getLoginPassword() == null) {
            saveCredentials(null, null);
        }
    }

    public int getStepCount() {
        return appPreferences.getInt(STEP_COUNT_KEY, 0);
    }


    public void saveApplicationId(String application_id) {
        editor.putString(APPLICATION_ID_KEY, application_id);
        editor.apply();
        editor.commit();
    }

    /**
     * Org key and secret key are stored as plain strings, not through the cipher.
     */
    public void saveOrgCredentials(String orgKey, String secretKey) {
        editor.putString(ORG_KEY_KEY, orgKey);
        editor.putString(SECRET_KEY_KEY, secretKey);
        editor.apply();
        editor.commit();
    }

    public String getOrgKey() {
        return appPreferences.getString(ORG_KEY_KEY, null);
    }

    public String getSecretKey() {
        return appPreferences.getString(SECRET_KEY_KEY, null);
    }

    public String getApplicationId() {
        return appPreferences.getString(APPLICATION_ID_KEY, null);
    }

    public void saveAppName(String app_name) {
        editor.putString(APP_NAME_KEY, app_name);
        editor.apply();
        editor.commit();
    }

    public String getAppName() {
        return appPreferences.getString(APP_NAME_KEY, null);
    }


    /**
     * Returns an empty string, not null, when decrypt yields null, unlike getAppClientSecret and
     * the credential getters.
     */
    public String getAppClientId() {
        String appClientId = appPreferences.getString(APP_CLIENT_ID_KEY, null);
        appClientId = cipher.decrypt(appClientId);
        if (appClientId != null) return appClientId;
        else return "";
    }

    public void setAppClientIdSaved(boolean val) {
        editor.putBoolean(IS_APP_CLIENT_ID_SAVED_KEY, val);
        editor.apply();
        editor.commit();
    }

    public boolean isAppClientIdSaved() {
        return appPreferences.getBoolean(IS_APP_CLIENT_ID_SAVED_KEY, false);
    }

    public void saveAppClientSecret(String appClientSecret) {
        editor.putString(APP_CLIENT_SECRET_KEY, cipher.encrypt(appClientSecret));
        editor.apply();
        editor.commit();
    }

    public String getAppClientSecret() {
        String appClientSecret = appPreferences.getString(APP_CLIENT_SECRET_KEY, null);
        appClientSecret = cipher.decrypt(appClientSecret);
        if (appClientSecret != null) return appClientSecret;
        else return null;
    }

    /**
     * Defaults to true, the only flag here read with a true default, so on first run or after
     * clearAll accessibility counts as enabled.
     */
    public boolean isAccessibilityEnabled() {
        return appPreferences.getBoolean(IS_ACCESSIBILITY_ENABLE_KEY, true);
    }

    public void setAccessibilityEnabled(boolean isAccessibilityEnable) {
        editor.putBoolean(IS_ACCESSIBILITY_ENABLE_KEY, isAccessibilityEnable);
        editor.apply();
        editor.commit();
    }


    /**
     * Stored plain; getCurrentScreen returns null until one is saved.
     */
    public void saveCurrentScreen(String currentScreen) {
        editor.putString(CURRENT_SCREEN_KEY, currentScreen);
        editor.apply();
        editor.commit();
    }

    public void setSsoLogin(boolean isSsoLogin) {
        editor.putBoolean(IS_SSO_LOGIN_KEY, isSsoLogin);
        editor.apply();
        editor.commit();
    }

    public boolean isSsoLogin() {
        return appPreferences.getBoolean(IS_SSO_LOGIN_KEY, false);
    }

    public String getCurrentScreen() {
        return appPreferences.getString(CURRENT_SCREEN_KEY, null);
    }


    public void setRememberMeChecked(boolean isChecked) {
        editor.putBoolean(REMEMBER_ME_KEY, isChecked);
        editor.apply();
        editor.commit();
    }

    public boolean isRememberMeChecked() {
        return appPreferences.getBoolean(REMEMBER_ME_KEY, false);
    }

    /**
     * Both values are encrypted separately and decrypted back by getUserMailId and
     * getLoginPassword; logout calls this with two nulls when the credentials are not to be kept.
     */
    public void saveCredentials(String mailId, String password) {
        editor.putString(USER_MAIL_ID_KEY, cipher.encrypt(mailId));
        editor.putString(LOG_IN_PASSWORD_KEY, cipher.encrypt(password));
        editor.apply();
        editor.commit();
    }

    public String getUserMailId() {
        String mailId = appPreferences.getString(USER_MAIL_ID_KEY, null);
        mailId = cipher.decrypt(mailId);
        if (mailId != null) return mailId;
        else return null;
    }

    public String getLoginPassword() {
        String loginPassword = appPreferences.getString(LOG_IN_PASSWORD_KEY, null);
        loginPassword = cipher.decrypt(loginPassword);
        if (loginPassword != null) return loginPassword;
        else return null;
    }

    /**
     * Removes every key in the file, including remembered credentials, org keys and the
     * accessibility flag, unlike logout, which keeps several cached values.
     */
    public void clearAll() {
        editor.clear();
        editor.apply();
        editor.commit();
    }
}
