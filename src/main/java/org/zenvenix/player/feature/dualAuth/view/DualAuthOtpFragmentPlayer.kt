/*
 * Shows the OTP step of dual authentication. The user types a code that is checked through
 * DualAuthOtpRepository, or asks for a new one through DualAuthResendOtpRepository, and both
 * repositories call back into this fragment on the main thread. The token and email come from the
 * arguments written by newInstance and go into every request body. A successful check stores the
 * user and access token, pops the login entries off the back stack and opens the application list.
 * Each resend starts a CountDownTimer that keeps the resend link disabled, and that timer is
 * cancelled when the view is destroyed.
 */
package org.zenvenix.player.feature.dualAuth.view

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import org.zenvenix.player.R
import org.zenvenix.player.feature.applications.view.PlayerApplicationListFragmentPlayer
import org.zenvenix.player.feature.dualAuth.DualAuthOtpRepository
import org.zenvenix.player.feature.dualAuth.DualAuthResendOtpRepository
import org.zenvenix.player.feature.home.view.IPSDKPlayerHomeActivity
import org.zenvenix.player.feature.login.LoginFragmentPlayer
import org.zenvenix.player.restapi.model.LogInOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResponse
import org.zenvenix.player.restapi.model.User
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil
import app.api.ApiRepository
import app.ui.base.BaseFragment
import sdk.player.core.ui.dualauth.DualAuthOtpResponseInterface
import sdk.player.core.ui.dualauth.DualAuthResendOtpResponseInterface
import app.floating.AndroidUtils

/**
 * Implements both response interfaces with a single onVerifyError, so verify and resend failures
 * are handled the same way.
 */
class DualAuthOtpFragmentPlayer : BaseFragment(), DualAuthOtpResponseInterface,
    DualAuthResendOtpResponseInterface {

    private lateinit var mContext: Context
    private lateinit var dualAuthOtpRepository: DualAuthOtpRepository
    private lateinit var dualAuthResendOtpRepository: DualAuthResendOtpRepository
    private lateinit var sessionManager: AppSessionManager

    /**
     * Both are read from the arguments in onViewCreated and stay null until then, or when a key is
     * absent.
     */
    private var token: String? = null
    private var emailId: String? = null
    /**
     * Holds the running resend countdown so cancelTimer can stop it; it is null before the first
     * resend and after cancelTimer.
     */
    private var timer: CountDownTimer? = null

    /**
     * Must run before any other setup. mContext, the repositories and sessionManager are
     * lateinit and are used by the toolbar, messages and network calls.
     */
    private fun initRepositories() {
        mContext = requireActivity()
        dualAuthOtpRepository = DualAuthOtpRepository(mContext)
        dualAuthResendOtpRepository = DualAuthResendOtpRepository(mContext)
        sessionManager = AppSessionManager(mContext)

        dualAuthOtpRepository.setResponseInterface(this)
        dualAuthResendOtpRepository.setResponseInterface(this)
    }

    // Keeps the resend link disabled for 60 seconds and shows the remaining time.
    private fun startTimer() {
        hideProgress()
        // The countdown lasts 60000 ms with a tick every 1000 ms; at 45300 ms left the link reads
        // " 45 sec", because integer division drops the fraction.
        timer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                view?.findViewById<AppCompatTextView>(R.id.tvResendOtp)?.isEnabled = false
                // requireView throws once the view is destroyed, which is why onDestroyView
                // cancels the timer.
                requireView().findViewById<AppCompatTextView>(R.id.tvResendOtp)
                    .text = " " + (millisUntilFinished / 1000).toString() + " sec"
                requireView().findViewById<AppCompatTextView>(R.id.tvResendOtp)
                    .setTextColor(resources.getColor(R.color.ilsdk_placeholder_text_color))
            }
            override fun onFinish() {
                view?.findViewById<AppCompatTextView>(R.id.tvResendOtp)?.isEnabled = true
                requireView().findViewById<AppCompatTextView>(R.id.tvResendOtp)
                    .setTextColor(resources.getColor(R.color.ilsdk_colorPrimary))
                requireView().findViewById<AppCompatTextView>(R.id.tvResendOtp).text = "Resend"
            }
        }
        timer!!.start()
    }

    private fun cancelTimer() {
        timer?.cancel()
        timer = null
    }


    private fun sendOtp() {
        // With a connection, the progress stays up and the send button disabled until
        // onVerifySuccess or onVerifyError calls hideProgress.
        if (AndroidUtils.isNetworkAvailable(mContext)) {
            showProgress()
            dualAuthOtpRepository.verifyOtp(buildOtpBody())
        }
        else {
            hideProgress()
            showMessage(resources.getString(R.string.no_internet_message))
        }
    }

    private fun resendOtp() {
        // The countdown starts when the request is sent, not when the resend succeeds, so it runs
        // even if onVerifyError reports a failure.
        if (AndroidUtils.isNetworkAvailable(mContext)) {
            showProgress()
            dualAuthResendOtpRepository.resendOtp(buildResendBody())
            // startTimer calls hideProgress at once, so the progress shown above is hidden
            // before the resend result arrives.
            startTimer()
        }
        else {
            hideProgress()
            showMessage(resources.getString(R.string.no_internet_message))
        }
    }

    private fun buildOtpBody(): LogInOtpVerifyBody {
        val body = LogInOtpVerifyBody()
        // The field text is sent as entered; validateOtpInput only rejects an empty field.
        body.code = view?.findViewById<AppCompatEditText>(R.id.etOtpNumber)?.text.toString()
        body.token = token
        return body
    }

    private fun buildResendBody(): LogInResendOtpVerifyBody {
        val body = LogInResendOtpVerifyBody()
        body.email = emailId
        body.token = token
        return body
    }

    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
        // Disabling the button while a request is pending stops a second verify from being
        // started; hideProgress enables it again.
        view?.findViewById<AppCompatButton>(R.id.btOtpSend)?.isEnabled = false
    }

    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
        view?.findViewById<AppCompatButton>(R.id.btOtpSend)?.isEnabled = true
    }

    private fun hideKeyboard(context: Context, view: View) {
        CommonUtil.hideKeyboard(context, view)
    }

    private fun validateOtpInput(): Boolean {
        // Only emptiness is checked, so spaces or a code of any length pass.
        if (view?.findViewById<AppCompatEditText>(R.id.etOtpNumber)?.text.toString()
                .isEmpty()
        ) {
            showMessage(resources.getString(R.string.ipsdk_require_otp))
            return false
        }
        return true
    }

    private fun setupToolbar() {
        // The host must be IPSDKPlayerHomeActivity or null; any other activity type makes this
        // cast throw.
        val activity = activity as IPSDKPlayerHomeActivity?
        val actionBar = activity?.supportActionBar
        actionBar?.show()
        actionBar?.title = ""
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        activity?.setToolbarTitle(getString(R.string.ipsdk_otp))
        actionBar?.setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.white))
    }

    private fun showMessage(message: String) {
        CommonUtil.showMessage(mContext, message)
    }

    private fun handleLoginUser(user: User) {
        // The current role is copied to original_role before saving, so the stored user keeps the
        // role it logged in with.
        user.original_role = user.role
        sessionManager.saveUser(user)
        sessionManager.setLogin(true)
        // The session and token are stored first, then the back stack is popped and the
        // application list is added.
        ApiRepository.dataStore.setAccessToken(user.accesstoken)
        popLoginFragment()
        addFragment(PlayerApplicationListFragmentPlayer.newInstance(), PlayerApplicationListFragmentPlayer::class.java.name)
    }

    private fun popLoginFragment() {
        // popBackStack with a name removes every entry above the LoginFragmentPlayer entry and,
        // being inclusive, that entry too; it does nothing when no entry has that name.
        if (requireActivity().supportFragmentManager.backStackEntryCount > 0) {
            requireActivity().supportFragmentManager.popBackStack(
                LoginFragmentPlayer::class.java.name,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    private fun showDualAuthAlert() {
        // Shown each time the view is created; the click listener does nothing, so the dialog only
        // informs.
        CommonUtil.showAlertDialog(
            mContext,
            getString(R.string.ipsdk_otp),
            getString(R.string.ipsdk_verify_otp_alert_message),
            getString(R.string.ipsdk_ok),
            "",
            { dialog, which ->

            })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // initRepositories runs first because setupToolbar needs mContext, and both run before the
        // layout is inflated.
        initRepositories()
        setupToolbar()
        return inflater.inflate(R.layout.ipsdk_dual_auth_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments.let {
            // These keys must match the ones newInstance writes.
            token = arguments?.getString("token")
            emailId = arguments?.getString("email_id")
        }

        requireView().findViewById<AppCompatButton>(R.id.btOtpSend)?.setOnClickListener {
            if (validateOtpInput()) {
                hideKeyboard(mContext, requireView().findViewById(R.id.btOtpSend))
                sendOtp()
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.tvResendOtp)?.setOnClickListener {
            hideKeyboard(mContext, requireView().findViewById(R.id.tvResendOtp))
            resendOtp()
        }

        showDualAuthAlert()
    }

    companion object {
        fun newInstance(token: String?, email_id: String): DualAuthOtpFragmentPlayer {
            val fragment = DualAuthOtpFragmentPlayer()
            val args = Bundle()
            args.putString("token", token)
            args.putString("email_id", email_id)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onVerifySuccess(logInResponse: LogInResponse) {
        hideProgress()
        // The success response must carry data.user; otherwise the !! throws NullPointerException.
        val user: User = logInResponse.data?.user!!
        handleLoginUser(user)
    }

    override fun onResendSuccess(logInResponse: LogInResponse) {
        hideProgress()
        // The result can arrive after the fragment is detached, when getString would throw, so the
        // toast is shown only while the fragment is added.
        if (isAdded)
            showToast(getString(R.string.ipsdk_otp_sends_successfully))
    }

    /**
     * Handles both verify and resend failures: it clears the OTP field and shows the message as a
     * toast, which for a failed request is the whole stack trace text.
     */
    override fun onVerifyError(message: String?) {
        hideProgress()
        view?.findViewById<AppCompatButton>(R.id.btOtpSend)?.isEnabled = true
        view?.findViewById<AppCompatEditText>(R.id.etOtpNumber)?.setText("")
        message?.let {
            showToast(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops ticks that would otherwise call requireView on a destroyed view.
        cancelTimer()
    }

    override fun onFragmentResumed() {
        // The toolbar is set up again on this hook, not only when the view is created.
        super.onFragmentResumed()
        setupToolbar()
    }
}
