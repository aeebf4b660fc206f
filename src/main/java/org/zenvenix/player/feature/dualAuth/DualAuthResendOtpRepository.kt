/*
 * Requests a fresh OTP through ApiRepository on a new thread and reports back on the main thread
 * to the DualAuthResendOtpResponseInterface stored by setResponseInterface. That interface must be
 * set before a result arrives, because the field is lateinit. Only a non-null response with error
 * false reaches onResendSuccess. Every other outcome goes to the interface's onVerifyError, not to
 * a resend-specific error method.
 */
package org.zenvenix.player.feature.dualAuth

import android.content.Context
import org.zenvenix.player.restapi.model.LogInResendOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import app.api.ApiRepository
import sdk.player.core.ui.dualauth.DualAuthResendOtpResponseInterface

/**
 * Asks ApiRepository to send a new OTP and reports the result to the interface set by
 * setResponseInterface.
 */
class DualAuthResendOtpRepository (context: Context) {
    private val playerCloud: ApiRepository
    private lateinit var dualAuthResendOtpResponseInterface: DualAuthResendOtpResponseInterface

    init {
        playerCloud = ApiRepository.getInstance(context)
    }

    fun setResponseInterface(mDualAuthOtpResponseInterface: DualAuthResendOtpResponseInterface) {
        this.dualAuthResendOtpResponseInterface = mDualAuthOtpResponseInterface
    }

    fun resendOtp(logInResendOtpVerifyBody: LogInResendOtpVerifyBody) {
        playerCloud.resendOtp(logInResendOtpVerifyBody)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: SingleSubscriber<LogInResponse?>() {
                override fun onSuccess(value: LogInResponse?) {
                    if (value != null) {
                        if (!value.error) {
                            dualAuthResendOtpResponseInterface.onResendSuccess(value)
                        } else {
                            dualAuthResendOtpResponseInterface.onVerifyError(value?.message?.get(0).toString())
                        }
                    } else {
                        // A null response reaches here, and the safe calls plus toString pass the
                        // text "null".
                        dualAuthResendOtpResponseInterface.onVerifyError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // A failed request reports the whole stack trace as its message.
                    dualAuthResendOtpResponseInterface.onVerifyError(error?.stackTraceToString())
                }
            })
    }
}
