package sdk.player.core.ui.dualauth

import org.zenvenix.player.restapi.model.LogInResponse

/**
 * Receives the result of an OTP check, or an error whose message may be null.
 */
interface DualAuthOtpResponseInterface {
    fun onVerifySuccess(logInResponse: LogInResponse)
    fun onVerifyError(message: String?)
}
