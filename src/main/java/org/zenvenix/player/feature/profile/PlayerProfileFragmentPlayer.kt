/*
 * Shows the signed-in user's profile screen with name, role, organization, logos, a player-mode
 * switch and a logout action. initViews runs from onCreateView and sets the lateinit views and
 * session helpers that onViewCreated and every handler read afterwards. Logout goes from a
 * confirmation dialog to PlayerLogoutRepository, and each outcome of that call clears the login
 * and player-mode flags and relaunches the hosting activity with its own intent. A separate JWT
 * login path replaces the stored user, sends a logout analytics event and empties the fragment
 * back stack. Analytics results come back through the PushResponseCallback methods, because
 * initViews registers this fragment with the analytics repository.
 */
package org.zenvenix.player.feature.profile

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import org.zenvenix.player.R
import org.zenvenix.player.feature.Playerlogout.PlayerLogoutRepository
import org.zenvenix.player.feature.login.PlayerLoginRepository
import org.zenvenix.player.restapi.model.PushClientApiResponse
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CirleImageView
import org.zenvenix.player.util.CommonUtil
import app.api.ApiClient
import app.api.ApiRepository
import app.ui.base.BaseFragment
import app.login.LoginCallback
import player.sdk.core.callback.logout.LogoutListener
import app.push.callback.PushResponseCallback
import app.floating.AnalyticsBodyBuilder
import app.floating.AnalyticsTracker
import app.floating.ImageLoader
import app.floating.SdkFloatingButton
import timber.log.Timber

class PlayerProfileFragmentPlayer : BaseFragment(), PushResponseCallback {
    /**
     * Holds the hosting activity rather than the fragment's own context; it is assigned in
     * initViews and used for the dialog, image loading, toasts and every repository.
     */
    private lateinit var mContext: Context
    private lateinit var mAppSessionManager: AppSessionManager
    /**
     * Pushes the logout analytics event; its replies arrive at onResponse and onError here,
     * because initViews registers this fragment as its listener.
     */
    private lateinit var mInsightAnalyticsForLogoutRepository: InsightAnalyticsForLogoutRepository
    private lateinit var mIvMyGuideLogo: AppCompatImageView
    private lateinit var mLogoProgressBar: ProgressBar
    private lateinit var mPlayerModeSwitch: SwitchCompat
    private lateinit var mPlayerModeSwitchLayout: ConstraintLayout
    /**
     * These three are nullable and are only touched through safe calls, so a layout without one of
     * these ids leaves that feature inert instead of crashing.
     */
    private var mToolbar: Toolbar? = null
    private var mToolbarTitle: AppCompatTextView? = null
    private var mProgressBar: ProgressBar? = null

    companion object {
        /**
         * Takes no arguments; the screen reads everything it shows from AppSessionManager.
         */
        fun newInstance(): PlayerProfileFragmentPlayer {
            return PlayerProfileFragmentPlayer()
        }
    }

    /**
     * Must run before any code that reads a lateinit field. requireActivity throws if the fragment
     * is not attached, which cannot happen during onCreateView.
     */
    private fun initViews(view: View) {
        mContext = requireActivity()
        mAppSessionManager = AppSessionManager(mContext)
        mInsightAnalyticsForLogoutRepository = InsightAnalyticsForLogoutRepository(mContext)
        mInsightAnalyticsForLogoutRepository.setLogoutResponseInterface(this)

        mIvMyGuideLogo = view.findViewById(R.id.ivMyGuideLogo)
        mLogoProgressBar = view.findViewById(R.id.logo_progressbar)
        mPlayerModeSwitch = view.findViewById(R.id.switch_profilePage_playerModeSwitch)
        mPlayerModeSwitchLayout = view.findViewById(R.id.linearLayout_profilePage_Switch)
        mToolbar = view.findViewById(R.id.toolbar)
        mToolbarTitle = view.findViewById(R.id.tv_toolbar_title)
        mProgressBar = view.findViewById(R.id.progress_bar)

        // The toolbar icon is loaded through mContext, so this call has to come after mContext is
        // assigned above.
        setupToolbar()
        loadLogo()
    }

    private fun setupToolbar() {
        mToolbarTitle?.text = getString(R.string.ipsdk_profile)
        mToolbar?.apply {
            navigationIcon = ContextCompat.getDrawable(mContext, R.drawable.ipsdk_ic_back_arrow)
            setNavigationOnClickListener { navigateBack() }
        }
    }



    private fun navigateBack() {
        try {
            // If popping fails, for example after the activity has saved its state, the exception
            // is only logged and the screen stays open.
            requireActivity().supportFragmentManager.popBackStack()
        } catch (e: Exception) {
            Timber.d("Exception caught during navigate to back %s", e.message)
        }
    }

    /**
     * The logo URL is the organization's imageUrl with the user's cdnSignature appended as plain
     * string concatenation. The spinner is shown first and is hidden only by the load callback,
     * and no load is attempted when the organization has no image URL.
     */
    private fun loadLogo() {
        mLogoProgressBar.visibility = View.VISIBLE
        val imageUrl = mAppSessionManager.getUser().organization?.imageUrl
        if (imageUrl != null) {
            val logoUrl = imageUrl + mAppSessionManager.getUser().cdnSignature
            ImageLoader.load(mContext, logoUrl, mIvMyGuideLogo, object : ImageLoader.ImageLoadCallback {
                override fun onImageLoaded(bitmap: Bitmap) {
                    mLogoProgressBar.visibility = View.GONE
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initViews() will be called in onCreateView
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.player_fragment_profile, container, false)
        initViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val profileName = view.findViewById<AppCompatTextView>(R.id.tv_profilePage_name)
        // Name, role and organization are read from the saved user at the moment the view is
        // created; they are not refreshed later.
        profileName?.text = mAppSessionManager.getUser().firstName + " " + mAppSessionManager.getUser().lastName

        val profileRole = view.findViewById<AppCompatTextView>(R.id.tv_profilePage_role)
        profileRole?.text = "Role - " + mAppSessionManager.getUser().original_role

        val profileOrg = view.findViewById<AppCompatTextView>(R.id.tv_profilePage_profileOrg)
        profileOrg?.text = mAppSessionManager.getUser().getOrganization()?.name

        // SSO sessions hide both logout controls. The click listeners below are still attached,
        // but a hidden view cannot be tapped.
        if(mAppSessionManager.isSsoLogin()){
            view.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.visibility = View.GONE
            view.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.visibility = View.GONE
        }

        view.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.setOnClickListener {
            showLogoutConfirmation()
        }

        view.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.setOnClickListener {
            showLogoutConfirmation()
        }


        val imageUrl = mAppSessionManager.user.imageUrl
        if (imageUrl != null) {
            val userImage =
                imageUrl + mAppSessionManager.getUser()?.cdnSignature
            val profileImage = view.findViewById<CirleImageView>(R.id.iv_profilePage_image)
            // Loads the avatar with a placeholder drawable, using the same URL-plus-signature
            // scheme as the organization logo.
            ImageLoader.load(mContext, userImage, profileImage, R.drawable.ipsdk_image_user)
        }


        setupPlayerModeSwitch()
    }
    private fun setupPlayerModeSwitch() {
        if (isPlayerModeSwitchHidden()) {
            mPlayerModeSwitchLayout.visibility = View.GONE
        }

        // The initial state is set before the listener is attached, so restoring the saved mode
        // here cannot trigger the restart below.
        mPlayerModeSwitch.isChecked = mAppSessionManager.isPlayerMode()

        mPlayerModeSwitch.setOnCheckedChangeListener { _, isChecked ->
            val user = mAppSessionManager.getUser()

            // Only turning the switch off has an effect: the role is reset to original_role,
            // player mode is cleared, the user is saved and the activity restarts. Turning it on
            // does nothing here.
            if (!isChecked) {
                user.role = mAppSessionManager.getUser().original_role
                mAppSessionManager.setPlayerMode(false)
                mAppSessionManager.saveUser(user)
                restartActivity()
            }
        }
    }

    private fun isPlayerModeSwitchHidden(): Boolean {
        // The switch is hidden when the session is neither SSO nor logged in, or when
        // original_role is not "user" and this is not the player SDK. For example, a logged-in
        // non-SSO "admin" outside the player SDK sees no switch, while a "user" with the same
        // session does.
        return (!mAppSessionManager.isSsoLogin() && !mAppSessionManager.isLoggedIn()) ||
                ("user" != mAppSessionManager.getUser().original_role &&
                        !mAppSessionManager.isPlayerSdk())
    }

    private fun logout() {
        val logoutRepository = PlayerLogoutRepository(mContext)
        // All three outcomes reset the session, so the user is signed out on this device whatever
        // the server answers.
        logoutRepository.setPlayerLogoutInterface(object : LogoutListener {
            override fun onLogoutSuccess() {
                resetSession()
            }

            override fun onLogoutFailure() {
                resetSession()
            }

            override fun onError(msg: String?) {
                resetSession()
            }
        })
        showLogoutProgress()
        // The refresh token is handed to ApiClient before the request starts so the logout call
        // can send it.
        ApiClient.getInstance(mContext).setRefreshToken(mAppSessionManager.getUser().refreshtoken)
        logoutRepository.logout()
    }

    private fun resetSession() {
        mAppSessionManager.setLogin(false)
        mAppSessionManager.setPlayerMode(false)
        restartActivity()
    }

    private fun showLogoutConfirmation() {
        CommonUtil.showDialog(
            mContext,
            getString(R.string.player_logout_confirmation),
            getString(R.string.ipsdk_ok),
            getString(R.string.cancel),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Only the positive button starts logout; cancelling does nothing.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        logout()
                    }
                }
            }
        )
    }

    private fun restartActivity() {
        // The intent is read before finish() so that the same launch intent rebuilds the activity
        // from the cleared session. The floating button's login state is cleared before the
        // relaunch.
        val intent = activity?.intent
        activity?.finish()
        SdkFloatingButton.clearLoginState()
        startActivity(intent)
    }

    private fun showLogoutProgress() {
        // Disabling both controls while the request is in flight blocks a second logout tap.
        view?.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.isEnabled = false
        view?.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.isEnabled = false
        mProgressBar?.visibility = View.VISIBLE
    }

    private fun hideLogoutProgress() {
        view?.findViewById<AppCompatTextView>(R.id.iv_profilePage_logoutLabel)?.isEnabled = true
        view?.findViewById<AppCompatImageView>(R.id.iv_profilePage_logoutImage)?.isEnabled = true
        mProgressBar?.visibility = View.GONE
    }

    private fun loginWithOrgKey(orgKey: String, secret: String, context: Context) {
        val jwtToken = CommonUtil.getLoginToken(orgKey, secret)

        // A null or empty token from the org key and secret ends the attempt silently.
        if (jwtToken != null && jwtToken.isNotEmpty()) {
            loginWithJwt(jwtToken, context)
        }
    }

    private fun loginWithJwt(jwtToken: String, context: Context) {
        // The JWT becomes the only credential for the login request: the stored access token is
        // cleared and the refresh token is set to null.
        ApiRepository.dataStore.setAuthorization(jwtToken)
        ApiRepository.dataStore.clearAccessToken()
        ApiRepository.dataStore.setRefreshToken(null)

        val loginRepository = PlayerLoginRepository(context)

        loginRepository.setLoginResponse(object : LoginCallback {
            override fun onLoginSuccess(
                statusCode: Int,
                user: User?,
                token: String?,
            ) {

                SdkFloatingButton.cdnSignature = user?.cdnSignature

                // The analytics body is built from the session before logout() clears it, so the
                // event still describes the outgoing user.
                sendLogoutAnalytics()

                mAppSessionManager.logout()
                mAppSessionManager.saveUser(user)
                if (!mAppSessionManager.isAppClientIdSaved()) {
                    mAppSessionManager.setAppClientIdSaved(false)
                }

                ApiRepository.dataStore.setAccessToken(user?.accesstoken)
                // After login, the new access token takes over from the JWT authorization header.
                ApiRepository.dataStore.clearAuthorization()

                val fragmentManager = requireActivity().supportFragmentManager
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack,
                // returning to the activity's root content.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                hideProgressBar()
            }

            override fun onLoginFailure(message: String?) {
                // On failure only the spinner is hidden; the stored tokens keep the values set
                // before the login call.
                hideProgressBar()
            }
        })

        loginRepository.loginDefault()
    }

    private fun showProgressBar() {
        // The view is looked up on each call, so the call does nothing once the fragment's view is
        // gone.
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
    }

    override fun showToast(message: String?) {
        CommonUtil.showToast(mContext, message)
    }

    private fun sendLogoutAnalytics() {
        val bodyBuilder = AnalyticsBodyBuilder.getInstance()
        // Builds the "mi_logout" event from the current session and sends it both to
        // AnalyticsTracker and to the insight repository.
        val analyticsObject =
            bodyBuilder.buildBody(mAppSessionManager, mContext, "mi_logout")

        AnalyticsTracker.track(mContext, analyticsObject)
        mInsightAnalyticsForLogoutRepository.pushInsightAnalytics(analyticsObject)
    }

    /**
     * Successful analytics responses need no UI change, so they are ignored.
     */
    override fun onResponse(apiResponse: PushClientApiResponse) {
    }

    override fun onError(message: String?) {
        // Analytics or other callback errors are shown as a toast, and the spinner is hidden.
        showToast(message)
        hideProgressBar()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
