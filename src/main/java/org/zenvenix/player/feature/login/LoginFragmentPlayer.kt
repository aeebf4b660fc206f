/*
 * Runs a login screen. It fills the form from saved session data, checks the email and password,
 * and sends a login request through PlayerLoginRepository. setupViews registers this fragment as
 * that repository's LoginCallback, so results come back through onLoginSuccess or onLoginFailure.
 * setupViews must run in onCreateView before anything else, because it assigns the lateinit
 * context, repository and session manager that every later step uses. On success, the result code
 * picks either the one-time-password screen or an organization check followed by storing the user
 * and moving to the application list.
 */
package org.zenvenix.player.feature.login

import app.ui.base.BaseFragment
import app.login.LoginCallback
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import app.api.ApiRepository
import app.floating.AndroidUtils
import app.floating.ImageLoader
import org.zenvenix.player.R
import org.zenvenix.player.feature.applications.view.PlayerApplicationListFragmentPlayer
import org.zenvenix.player.feature.dualAuth.view.DualAuthOtpFragmentPlayer
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.restapi.model.LogInBody
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil

/**
 * The lateinit fields below stay unset until setupViews runs, so reading any of them earlier
 * throws.
 */
class LoginFragmentPlayer: BaseFragment(), LoginCallback {
    private lateinit var context: Context
    private lateinit var playerLoginRepository: PlayerLoginRepository
    private lateinit var sessionManager: AppSessionManager
    private lateinit var logoImage: AppCompatImageView
    private lateinit var logoProgressBar: ProgressBar
    /**
     * context comes from requireActivity, so this must run while the fragment is attached. The
     * repository gets this fragment as its callback before any login can be sent.
     */
    private fun setupViews(view: View) {
        context = requireActivity()
        playerLoginRepository = PlayerLoginRepository(context)
        sessionManager = AppSessionManager(context)
        playerLoginRepository.setLoginResponse(this)
        logoImage = view.findViewById(R.id.ivMyGuideLogo)
        logoProgressBar = view.findViewById(R.id.logo_progressbar)
        loadLogo()
    }

    /**
     * The spinner is hidden right away when the saved user's organization has no image URL.
     * Otherwise it is hidden only inside onImageLoaded. The signature is appended directly to the
     * image URL with no separator added.
     */
    private fun loadLogo() {
        logoProgressBar.visibility = View.VISIBLE
        val org = sessionManager.user?.organization
        org?.imageUrl?.let {
            val imageUrl = it + sessionManager.user.cdnSignature
            ImageLoader.load(
                context,
                imageUrl, logoImage,
                object : ImageLoader.ImageLoadCallback {
                    override fun onImageLoaded(bitmap: Bitmap) {
                        logoProgressBar.visibility = View.GONE
                    }
                })
        } ?: run { logoProgressBar.visibility = View.GONE }

    }

    private fun onForgotPassword() {
        // Forgot password is not supported yet.
    }

    /**
     * When offline, the repository is never called. hideLoading keeps the button enabled so the
     * user can retry.
     */
    private fun attemptLogin() {
        if (AndroidUtils.isNetworkAvailable(context)) {
            showLoading()
            playerLoginRepository.login(buildLogInBody())
        } else {
            hideLoading()
            showMessage(resources.getString(R.string.no_internet_message))
        }

    }

    /**
     * The email is trimmed but the password is sent exactly as typed, spaces included. keep_login
     * is always "1" and token is always empty.
     */
    private fun buildLogInBody(): LogInBody {
        val logInBody = LogInBody()
        logInBody.email_id =
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)
                ?.text.toString()
                .trim()
        logInBody.keep_login = "1"
        logInBody.password =
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)
                ?.text.toString()
        logInBody.token = ""
        return logInBody
    }

    /**
     * requireView throws if the view is gone, so this is only called from the click path while the
     * screen is shown.
     */
    private fun showLoading() {
        requireView().findViewById<ProgressBar>(R.id.progress_bar)
            ?.setVisibility(View.VISIBLE)
        requireView().findViewById<AppCompatButton>(R.id.btLogin)?.setEnabled(false)
    }

    /**
     * Uses the nullable view, so this does nothing rather than throw when a result arrives after
     * the view is destroyed.
     */
    private fun hideLoading() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.setVisibility(View.GONE)
        view?.findViewById<AppCompatButton>(R.id.btLogin)?.setEnabled(true)
    }

    private fun hideKeyboard(context: Context, view: View) {
        CommonUtil.hideKeyboard(context, view)
    }

    /**
     * Turns a type key into a message. The dialog's listener does nothing, so pressing OK only
     * dismisses it.
     */
    private fun showErrorDialogue(type: String) {
        var message = ""
        when (type) {
            "organization" -> message = getString(R.string.ipsdk_different_organization)
            "dual_auth_enable" -> message = getString(R.string.ipsdk_dual_auth_type_check)
            "user" -> message = getString(R.string.ipsdk_user_type_check)
        }
        CommonUtil.showAlertDialog(
            context, message,
            getString(R.string.ipsdk_ok),
            DialogInterface.OnClickListener { dialog, which -> }, false
        )
    }

    /**
     * Unlike the callback overload below, this takes an already checked user. role is copied into
     * original_role before saving so the stored user keeps both. The back stack is cleared before
     * adding the list screen, so back does not return here.
     */
    private fun onLoginSuccess(user: User) {
        user.original_role = user.role
        sessionManager.saveUser(user)
        sessionManager.setLogin(true)
        ApiRepository.dataStore.setAccessToken(user.accesstoken)
        clearLoginBackStack()
        addFragment(
            PlayerApplicationListFragmentPlayer.newInstance(),
            PlayerApplicationListFragmentPlayer::class.java.name)
    }

    /**
     * Replaces the container's content with the OTP screen and passes along the token and email
     * from the login response.
     */
    private fun openDualAuth(token: String?, emailId: String) {
        val dualAuthOtpFragment = DualAuthOtpFragmentPlayer.newInstance(token, emailId)
        replaceFragment(
            R.id.container, dualAuthOtpFragment,
            DualAuthOtpFragmentPlayer::class.java.simpleName
        )
    }

    /**
     * Pops every back-stack entry down to and including the one recorded under this class's full
     * name. The call is skipped when the stack is empty.
     */
    private fun clearLoginBackStack() {
        val fragmentManager = requireActivity().supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack(
                LoginFragmentPlayer::class.java.name,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    /**
     * Runs both on view creation and on onFragmentVisible, so the bar is set again whenever the
     * screen comes back. The native title is blanked and the text goes through setToolbarTitle.
     */
    private fun setupActionBar() {
        val mainActivity = activity as IPSDKPlayerHomeActivity?
        val actionBar = mainActivity?.supportActionBar
        actionBar?.show()
        actionBar?.title = ""
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        mainActivity?.setToolbarTitle("Login")
        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.color.white))

    }


    private fun isValidEmail(email: String): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Checks run in order, and the first failure shows its message and stops. An empty email and a
     * malformed email share the same message. The password is not trimmed and needs at least 7
     * characters: "abcdef" fails and "abcdefg" passes.
     */
    private fun validateInput(): Boolean {
        if (requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString()
                .trim().isEmpty()
        ) {
            showMessage(resources.getString(R.string.ipsdk_invalid_email))
            return false
        } else if (!isValidEmail(
                requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)
                    ?.text.toString()
                    .trim()
            )
        ) {
            showMessage(resources.getString(R.string.ipsdk_invalid_email))
            return false
        } else if (requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)
                ?.text.toString().length < 7
        ) {
            showMessage(resources.getString(R.string.ipsdk_require_password))
            return false
        } else
            return true

    }

    private fun showMessage(message: String) {
        CommonUtil.showMessage(context, message)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

// Inflate the layout for this fragment

        val view = inflater.inflate(R.layout.ipsdk_login_fragment, container, false)
        // Called here rather than in onViewCreated, so the fields are ready before the listeners
        // there use them.
        setupViews(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupActionBar()
        requireView().findViewById<AppCompatButton>(R.id.btLogin)
            ?.setOnClickListener {
                if (validateInput()) {
                    hideKeyboard(context, requireView().findViewById(R.id.btLogin))
                    // The remember-me flag is stored before the request is sent. onLoginFailure
                    // later resets it to false.
                    if (requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox)
                            .isChecked) {
                        sessionManager.setRememberMeChecked(true)

                    } else {
                        sessionManager.setRememberMeChecked(false)
                    }
                    attemptLogin()
                }
            }
        requireView().findViewById<AppCompatTextView>(R.id.tvForgotPassword)?.setOnClickListener {
            onForgotPassword()
        }

        // Refills both fields from stored credentials only when the flag is set. Otherwise it
        // clears them, so stale text is not shown.
        if (sessionManager.isRememberMeChecked) {
            requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked = true
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)
                ?.setText(sessionManager.userMailId)
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)
                ?.setText(sessionManager.loginPassword)
        } else {
            requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked = false
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.setText("")
            requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)
                ?.setText("")
        }
    }



    override fun onLoginSuccess(code: Int, user: User?, token: String?) {
        // The user may have left the screen while the request ran.
        if (view == null) return
        // Credentials are saved whenever the box is checked, before the code is looked at, so the
        // OTP path saves them too.
        if (requireView().findViewById<AppCompatCheckBox>(R.id.rememberMeCheckBox).isChecked) {
            sessionManager.saveCredentials(
                requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString(),
                requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_passwordField)?.text.toString()
            )

        }
        // Result code 1015 sends the user to the OTP screen with the email as typed, untrimmed.
        if (code == 1015) {
            openDualAuth(token, requireView().findViewById<AppCompatEditText>(R.id.edt_LoginScreen_emailField)?.text.toString())
        } else {

            // With no saved user, the new user is compared with itself, so login goes ahead. If a
            // saved user has organization 5 and the response has 7, only the dialog shows and
            // there is no navigation. A "user" role and any other role both go on to
            // onLoginSuccess.
            if ((sessionManager.user ?: user)?.organizationId != user?.organizationId) {
                showErrorDialogue("organization")
            }
            else if (user?.role == "user") {
                onLoginSuccess(user!!);
            } else {
                onLoginSuccess(user!!);
            }
        }
        // Runs after navigation too, so the button is enabled again on every path that reaches
        // here.
        hideLoading()

    }

    override fun onFragmentVisible() {
        super.onFragmentVisible()
        setupActionBar()
    }

    /**
     * Clearing the flag means the next onViewCreated leaves the fields empty instead of refilling
     * them.
     */
    override fun onLoginFailure(message: String?) {
        showError(message)
        sessionManager.setRememberMeChecked(false)
        hideLoading()

    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
