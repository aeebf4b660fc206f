/*
 * Drives an SDK floating indicator button that is placed on the decor view of each host activity
 * once a user is logged in. The Builder validates the inputs, and the private constructor saves
 * credentials, registers activity lifecycle callbacks and starts either an SSO login or a token
 * login. A successful login saves the user, starts client registration and attaches the button.
 * The callbacks keep the static currentActivity current, reattach the button 100 ms after each
 * start or resume, and send visibility changes as local broadcasts. The button can be dragged
 * within the screen bounds, and a short tap opens the player home screen or retries login.
 */
package app.floating;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import org.jetbrains.annotations.Nullable;
import org.zenvenix.player.R;
import org.zenvenix.player.feature.PlayerService;
import org.zenvenix.player.feature.autoSync.OrgJsonUtils;
import org.zenvenix.player.feature.details.activity.PlayerGuideDetailActivity;
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity;
import org.zenvenix.player.feature.login.PlayerLoginRepository;
import org.zenvenix.player.feature.notification.view.IPSDKNotificationDialog;
import org.zenvenix.player.restapi.model.ClientSecretApiResponse;
import org.zenvenix.player.restapi.model.ClientSecretBody;
import org.zenvenix.player.restapi.model.RegisterClientApiResponse;
import org.zenvenix.player.restapi.model.User;
import org.zenvenix.player.util.AppSessionManager;
import org.zenvenix.player.util.CommonUtil;

import app.indicator.BinaryIndicatorChecker;
import app.login.LoginCallback;
import app.api.ApiRepository;
import app.constants.AppConstants;
import app.tour.notification.TourNotificationHelper;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SdkFloatingButton {
    public static String searchQuery;
    public static String filterType;
    private final String clientId;
    private final String clientSecret;
    public static ApiRepository analyticsClient;

    /**
     * Shared by all instances and set by every lifecycle callback; delayed attach calls read it
     * when they run, not when they are posted.
     */
    public static Activity currentActivity;
    public static Bundle savedBundle;
    public static String savedName;

    public static Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    private AppSessionManager sessionManager;
    /**
     * Button position and raw pointer position captured at ACTION_DOWN; a drag adds the pointer's
     * raw offset to this start position.
     */
    private int buttonX, buttonY;
    private float touchDownRawX, touchDownRawY;
    /**
     * Last accepted drag position, kept on the instance so the button reappears at the same spot
     * on the next activity; 0,0 means never placed and selects the default spot.
     */
    private int savedX;
    private int savedY;
    public static String cdnSignature;
    /**
     * Last visibility that was broadcast; it starts true, so nothing is sent until an activity
     * first reports the button as hidden.
     */
    private boolean floatingVisible = true;
    private final BinaryIndicatorChecker viewHelper = new BinaryIndicatorChecker();
    /**
     * Class of the first activity seen; only destroying an activity of this class ends the
     * callbacks and stops the player service.
     */
    private Class lastActivityClass;

    private SdkFloatingButton(Activity context, String organizationKey, String secretKey, boolean ssoLogin) {
        if (CommonUtil.DEBUG) {
            Timber.plant(new Timber.DebugTree());
        }

        this.clientId = organizationKey;
        this.clientSecret = secretKey;
        Application mApp = (Application) context.getApplicationContext();
        sessionManager = new AppSessionManager(mApp.getApplicationContext());

        String savedOrgKey = sessionManager.getOrgKey();
        // A different organization key from the saved one wipes the whole session, so a user and
        // settings saved under another organization are not kept.
        if (!organizationKey.equals(savedOrgKey)) {
            sessionManager.clearAll();
        }

        currentActivity = context;
        if (lastActivityClass == null) {
            lastActivityClass = context.getClass();
        }

        // Register lifecycle callbacks
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                currentActivity = activity;
                trackActivity(currentActivity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
                if (lastActivityClass == null) {
                    lastActivityClass = activity.getClass();
                }
                // Handler() binds to the looper of the calling thread, which for lifecycle
                // callbacks is the main thread. The lambda reads currentActivity when it fires, so
                // if another activity became current within the 100 ms, that activity gets the
                // button.
                Handler handler = new Handler();
                handler.postDelayed(() -> attachFloatingButton(currentActivity), 100);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                // Visibility comes from the helper's rule for this activity; setFloatingVisible
                // sends a broadcast only when the value changes.
                setFloatingVisible(currentActivity, viewHelper.isVisibleFor(activity));
                Handler handler = new Handler();
                handler.postDelayed(() -> attachFloatingButton(currentActivity), 100);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                currentActivity = activity;
                setFloatingVisible(currentActivity, viewHelper.isVisibleFor(activity));
            }

            @Override
            public void onActivityStopped(Activity activity) {
                setFloatingVisible(activity, viewHelper.isVisibleFor(activity));
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Destroying any other activity class, or recreating this one for a configuration
                // change, is ignored, so moving between screens or rotating never unregisters the
                // callbacks.
                Class activeClass = lastActivityClass;
                if (activeClass == null || !activeClass.equals(activity.getClass()) || activity.isChangingConfigurations()){
                    return;
                }
                mApp.unregisterActivityLifecycleCallbacks(this); // Clean up callback
                Intent intent = new Intent(activity, PlayerService.class);
                intent.putExtra(AppConstants.stopServiceAction, 1011);
                mApp.stopService(intent);
            }
        };
        // The static field holds the callbacks of the most recently built instance.
        mApp.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        analyticsClient = ApiRepository.getInstance(mApp);

        // Save organization credentials
        sessionManager.saveOrgCredentials(organizationKey, secretKey);
        sessionManager.setSsoLogin(ssoLogin);

        // With a user already saved from an earlier session, the launching activity is tracked at
        // once without waiting for login.
        if (sessionManager.getUser() != null){
            trackActivity(context);
        }

        // SSO mode logs in on every construction; credential mode logs in only when no session
        // exists and otherwise just attaches the button after the same 100 ms delay.
        if (ssoLogin) {
            loginWithClientId(mApp, organizationKey, secretKey);
        } else{
            if (!sessionManager.isLoggedIn()) {
                loginWithCredentials(organizationKey, secretKey, mApp);
            } else {
                Handler handler = new Handler();
                handler.postDelayed(() -> attachFloatingButton(currentActivity), 100);
            }
        }
    }

    /**
     * Tour notifications are shown only when a user exists, the activity is not an SDK screen, and
     * neither the player service nor the notification dialog is active.
     */
    public void trackActivity(Activity activity) {
        if (isExcludedActivity(activity)) return;
        if (sessionManager.getUser() == null) return;
        if (!PlayerService.Companion.isRunning() && !IPSDKNotificationDialog.Companion.isDialogShowing()) {
            TourNotificationHelper.INSTANCE.checkAndShowNotifications(activity);
        }
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    private void loginWithCredentials(String key, String secret, Context context) {
        // Nothing happens without a non-empty token: no request, no callback, and the
        // button stays absent until a user exists.
        String token = CommonUtil.getLoginToken(key, secret);
        if (token != null && !token.isEmpty()) {
            loginWithToken(token, context);
        }
    }

    private void loginWithToken(String token, Context context) {
        // Both login paths reset the data store the same way before the request; loginUser later
        // swaps this authorization for the user's access token.
        ApiRepository.dataStore.setAuthorization(token);
        ApiRepository.dataStore.clearAccessToken();
        ApiRepository.dataStore.setRefreshToken(null);
        PlayerLoginRepository playerLoginRepository = new PlayerLoginRepository(context);
        playerLoginRepository.setLoginResponse(new LoginCallback() {
            @Override
            public void onLoginSuccess(int code, @Nullable User data, @Nullable String token) {
                // A success with no user data does nothing, so the button stays absent.
                if (data != null)
                    loginUser(data);
            }

            @Override
            public void onLoginFailure(@Nullable String message) {
                Timber.e("%s", message);
            }
        });
        playerLoginRepository.loginDefault();
    }

    private void loginWithClientId(Context context, String organizationKey, String secretKey) {
        // For SSO the organization key serves as authorization, and both keys go to loginWithSso.
        ApiRepository.dataStore.setAuthorization(organizationKey);
        ApiRepository.dataStore.clearAccessToken();
        ApiRepository.dataStore.setRefreshToken(null);
        PlayerLoginRepository playerLoginRepository = new PlayerLoginRepository(context);
        playerLoginRepository.setLoginResponse(new LoginCallback() {
            @Override
            public void onLoginSuccess(int code, @Nullable User data, @Nullable String token) {
                if (data != null)
                    loginUser(data);
            }

            @Override
            public void onLoginFailure(@Nullable String message) {
                Timber.e("%s", message);
            }
        });
        playerLoginRepository.loginWithSso(secretKey, organizationKey);
    }

    /**
     * Runs after either login path succeeds: it stores the user and its CDN signature and keeps
     * the server role as the original role, then sets up API tokens, client registration, the
     * button and tours.
     */
    private void loginUser(User user) {
        cdnSignature = user.getCdnSignature();
        user.setOriginal_role(user.getRole());
        sessionManager.saveUser(user);

        // Reset any one-time UI states
        clearSessionState();

        sessionManager.setPlayerSdk(true);
        if (!sessionManager.isAppClientIdSaved()) {
            sessionManager.setAppClientIdSaved(false);
        }

        // The user's access token is stored before client registration starts, and the login
        // authorization is dropped once that registration has been started.
        ApiRepository.dataStore.setAccessToken(user.getAccesstoken());
        registerClient();
        ApiRepository.dataStore.clearAuthorization();

        // Once logged in, attach floating button if we have a current activity
        if (currentActivity != null) {
            Handler handler = new Handler();
            handler.postDelayed(() -> attachFloatingButton(currentActivity), 100);
        }

        // Tours are fetched only when none are saved; updateBinaryIndicator does nothing until
        // they exist.
        if (sessionManager.getTours() == null) {
            // Fetch tours
            OrgJsonUtils.Companion.getInstance(getCurrentActivity()).callOrgJsonAPI(getCurrentActivity());
        }
    }

    /**
     * This chain runs until it succeeds once: register, save the id, then request the secret, which
     * reads that saved id; the flag is set only once the secret is saved. Network calls run on a
     * new thread and results arrive on the main thread.
     */
    private void registerClient() {
        if (sessionManager.isAppClientIdSaved()) {
            return;
        }

        analyticsClient.registerClient(AppConstants.clientRegisterUrl)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<RegisterClientApiResponse>() {
                    @Override
                    public void onSuccess(RegisterClientApiResponse response) {
                        // Any status other than "success" ends the chain without saving, so
                        // registration runs again on the next loginUser.
                        if (response.getStatus().equals("success")) {
                            sessionManager.saveAppClientId(response.getData().getAppClientId());
                            requestClientSecret();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.e("Error", "Error : " + error.getMessage());
                    }
                });
    }

    private void requestClientSecret() {
        ClientSecretBody body = new ClientSecretBody();
        // Reads the id that registerClient saved just before it called this method.
        body.setAppClientId(sessionManager.getAppClientId());

        analyticsClient.getClientSecret(AppConstants.clientSecretUrl, body)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<ClientSecretApiResponse>() {
                    @Override
                    public void onSuccess(ClientSecretApiResponse response) {
                        // The secret and the flag are stored only on a "success" status; on
                        // anything else the flag stays false, so the next loginUser tries again.
                        if (response.getStatus().equals("success")) {
                            sessionManager.saveAppClientSecret(response.getData().getAppClientSecret());
                            sessionManager.setAppClientIdSaved(true);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
    }

    private void setFloatingVisible(Context context, boolean visible) {
        // Example: with floatingVisible true, a resume reporting true sends nothing; a pause
        // reporting false flips the field and sends one broadcast, and the next true sends
        // another.
        if (floatingVisible == visible) {
            return;
        }

        floatingVisible = visible;
        broadcastFloatingVisibility(context, visible);
    }

    private void broadcastFloatingVisibility(Context context, boolean visible) {
        // Receivers get the status action, the visibility flag under isAppVisibleKey, and the
        // action name again under "event_event".
        Intent intent = new Intent(AppConstants.appStatusEvent);
        intent.putExtra(AppConstants.isAppVisibleKey, visible);
        intent.putExtra("event_event", AppConstants.appStatusEvent);
        AndroidUtils.sendLocalBroadcast(context, intent);
    }

    /**
     * Called after each login so that a bundle and name saved before the login are dropped.
     */
    public static void clearSessionState() {
        savedBundle = null;
        savedName = null;
    }

    public static void clearLoginState() {
        searchQuery = null;
        filterType = null;
    }

    /**
     * The SDK's own home and guide screens never get the button or tour tracking.
     */
    private boolean isExcludedActivity(Activity activity) {
        return activity instanceof IPSDKPlayerHomeActivity
                || activity instanceof PlayerGuideDetailActivity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void attachFloatingButton(Activity activity) {
        if (isExcludedActivity(activity)) return;

        // A new view is built on every call, and any earlier one with the same id is removed from
        // this decor view first, so repeated delayed calls from start and resume leave at most
        // one. The removal comes before the user check, so with no user the button is taken off
        // and not added back.
        final View indicatorView = viewHelper.createIndicatorView(activity);
        // The button stays in the layout but hidden while the player service runs or the
        // notification dialog shows.
        if (PlayerService.Companion.isRunning() || IPSDKNotificationDialog.Companion.isDialogShowing()) {
            indicatorView.setVisibility(View.GONE);
        } else {
            indicatorView.setVisibility(View.VISIBLE);
        }
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        View existing = rootView.findViewById(BinaryIndicatorChecker.INDICATOR_VIEW_ID);
        if (existing != null) { // remove duplicate views if already exists
            rootView.removeView(existing);
        }

        if (sessionManager.getUser() == null) return;

        updateBinaryIndicator(indicatorView);

        Rect rect = viewHelper.getBounds(rootView);
        int topInset = CommonUtil.getTopInset(activity);
        int bottomInset = CommonUtil.getBottomInset(activity);
        // The button is not attached yet, so its bounds come from the saved spot and its layout size.
        Rect buttonBounds = new Rect(savedX, savedY, savedX + indicatorView.getLayoutParams().width,
                savedY + indicatorView.getLayoutParams().height);

        // 0,0 marks a button never dragged: it goes 250 px left of the right edge at half the
        // height, for example 830,1200 on a 1080 by 2400 root. A saved spot keeps its x and moves
        // up when its bottom would pass the bottom inset: height 2400, inset 100, savedY 2250 and
        // button height 150 give a bottom of 2400, past the limit of 2300, so y becomes 2150 and
        // is saved. A drag that ends exactly at 0,0, possible only with a zero top inset, also
        // counts as unplaced.
        if (savedX == 0 && savedY == 0) {
            float left = rect.width() - 250;
            indicatorView.setX(left);
            indicatorView.setY(rect.height() / 2f);
        } else {
            indicatorView.setX(savedX);
            if (buttonBounds.bottom > rect.height() - bottomInset){
                int ny = rect.height() - bottomInset - buttonBounds.height();
                savedY = ny;
                indicatorView.setY(ny);
            } else {
                indicatorView.setY(savedY);
            }
        }
        rootView.addView(indicatorView);
        // The touch listener below consumes every DOWN, so this listener runs only through
        // callOnClick on a short tap. With a user it saves this screen's class name and opens the
        // home screen, which is not relaunched if already on top; without one it reloads the
        // session and retries the login mode saved with the keys.
        indicatorView.setOnClickListener(view -> {
            if (sessionManager != null && sessionManager.getUser() != null) {
                Intent intent = new Intent(activity, IPSDKPlayerHomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                sessionManager.saveCurrentScreen(activity.getClass().getName());
                activity.startActivity(intent);
            } else {
                sessionManager = new AppSessionManager(activity);
                sessionManager.saveCurrentScreen(activity.getClass().getName());
                if (sessionManager.getOrgKey() != null && sessionManager.getSecretKey() != null) {
                    if (sessionManager.isSsoLogin()) {
                        loginWithClientId(activity, sessionManager.getOrgKey(), sessionManager.getSecretKey());
                    } else
                        loginWithCredentials(sessionManager.getOrgKey(), sessionManager.getSecretKey(), activity);
                    // The toast shows whenever both keys are saved, whichever login path was
                    // taken.
                    Toast.makeText(activity, "Initializing", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Dragging moves the button; a short tap counts as a click
        indicatorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonX = (int) indicatorView.getX();
                        buttonY = (int) indicatorView.getY();
                        touchDownRawX = event.getRawX();
                        touchDownRawY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // The new spot is the start position plus the raw pointer offset. Moves
                        // outside x 0 to width minus 155, or y topInset to height minus
                        // bottomInset, are dropped rather than clamped, so the button stays at the
                        // last accepted spot: from x 830, a 100 px drag right gives 930, past 925
                        // on a 1080 wide root, and is ignored. The bounds and insets are those
                        // captured when this button was attached.
                        int newX = buttonX + (int) (event.getRawX() - touchDownRawX);
                        int newY = buttonY + (int) (event.getRawY() - touchDownRawY);

                        if (newX >= 0 && newY <= rect.height() - bottomInset && newY >= topInset && newX <= rect.width() - 155) {
                            savedX = newX;
                            savedY = newY;

                            indicatorView.setX(savedX);
                            indicatorView.setY(savedY);
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        int deltaX = (int) (event.getRawX() - touchDownRawX);
                        int deltaY = (int) (event.getRawY() - touchDownRawY);

                        // This yields the absolute offset; a tap needs both offsets under 5 px, so
                        // a release after 3 px by -2 px clicks and one after 6 px does not.
                        int absDeltaX = deltaX < 1 ? -deltaX : deltaX;
                        int absDeltaY = deltaY < 1 ? -deltaY : deltaY;

                        if (absDeltaX < 5 && absDeltaY < 5) {
                            v.callOnClick();
                        }
                        return true;
                }
                // Other actions, such as cancel, are left unhandled.
                return false;
            }
        });
    }

    /**
     * The text shows only when tours are saved and the helper enables it for currentActivity, read
     * from the static field rather than from the view's own activity; without tours the text keeps
     * its layout default.
     */
    public void updateBinaryIndicator(View indicatorView) {
        if (sessionManager.getTours() == null) return;
        boolean visible = viewHelper.isIndicatorEnabled(currentActivity);
        AppCompatTextView tvbinary = indicatorView.findViewById(R.id.tv_binaryIndicator);
        if (visible) {
            tvbinary.setVisibility(View.VISIBLE);
        } else {
            tvbinary.setVisibility(View.GONE);
        }
    }

    /**
     * Checks in order the context, the INTERNET permission, the application context and a
     * non-empty organization key, throwing IllegalArgumentException at the first failure; the
     * secret is not checked. The empty-key check applies in both modes, with a different message
     * for SSO.
     */
    public static class Builder {
        private final Application application;
        private final String key;
        private final String secret;
        private final boolean ssoLogin;
        private final Activity activity;

        public Builder(Activity context, String organizationKey, String secretKey, boolean ssoLogin) {
            this.key = organizationKey;
            this.secret = secretKey;
            this.ssoLogin = ssoLogin;

            if (context != null) {
                if (CommonUtil.hasPermission(context, Manifest.permission.INTERNET)) {
                    Application appcontext = (Application) context.getApplicationContext();
                    application = appcontext;
                    activity = context;

                    if (appcontext != null) {
                        if (!ssoLogin && CommonUtil.isNullOrEmpty(organizationKey)) {
                            throw new IllegalArgumentException("organizationKey must not be null or empty.");
                        }
                        if (ssoLogin && CommonUtil.isNullOrEmpty(organizationKey)) {
                            throw new IllegalArgumentException("Token must not be null or empty.");
                        }
                    } else {
                        throw new IllegalArgumentException("Application context must not be null.");
                    }
                } else {
                    throw new IllegalArgumentException("INTERNET permission is required.");
                }
            } else {
                throw new IllegalArgumentException("Context must not be null.");
            }


        }

        /**
         * Each call makes a new instance, which registers its callbacks and starts login at once.
         */
        public SdkFloatingButton build() {
            return new SdkFloatingButton(activity, key, secret, ssoLogin);
        }
    }

}
