/*
 * Runs the OTP verification request from ApiRepository on a new thread and delivers the outcome on
 * the main thread to the DualAuthOtpResponseInterface held in a lateinit field.
 * setResponseInterface must be called before a result arrives, or reading that field throws. A
 * non-null response whose error flag is false goes to onVerifySuccess. An error flag, a null
 * response or a failure goes to onVerifyError as text.
 */
package org.zenvenix.player.feature.dualAuth

import android.content.Context
import org.zenvenix.player.restapi.model.LogInOtpVerifyBody
import org.zenvenix.player.restapi.model.LogInResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import app.api.ApiRepository
import sdk.player.core.ui.dualauth.DualAuthOtpResponseInterface

/**
 * Sends an OTP check through ApiRepository and reports the result to the response interface set
 * by setResponseInterface.
 */
class DualAuthOtpRepository (context: Context) {
    private val playerCloud: ApiRepository
    private lateinit var dualAuthOtpResponseInterface: DualAuthOtpResponseInterface

    init {
        playerCloud = ApiRepository.getInstance(context)
    }

    fun setResponseInterface(mDualAuthOtpResponseInterface: DualAuthOtpResponseInterface) {
        this.dualAuthOtpResponseInterface = mDualAuthOtpResponseInterface
    }

    fun verifyOtp(loginOtpVerifyBody: LogInOtpVerifyBody) {
        playerCloud.verifyOtp(loginOtpVerifyBody)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {
                    if (value != null) {
                        if (!value.error) {
                            dualAuthOtpResponseInterface.onVerifySuccess(value)
                        } else {
                            dualAuthOtpResponseInterface.onVerifyError(value?.message?.get(0).toString())
                        }
                    }else {
                        // With a null response the safe-call chain yields null, and toString turns
                        // it into the text "null" that onVerifyError receives.
                        dualAuthOtpResponseInterface.onVerifyError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Failures are reported with the full stack trace text, not a short message.
                    dualAuthOtpResponseInterface.onVerifyError(error?.stackTraceToString())
                }
            })
    }
}
