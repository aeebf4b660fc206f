package sdk.player.core.ui.dualauth

import org.zenvenix.player.restapi.model.LogInResponse

/**
 * Receives the result of an OTP resend. Failures go to onVerifyError, as for the OTP check.
 */
interface DualAuthResendOtpResponseInterface {
    fun onResendSuccess(logInResponse: LogInResponse)
    fun onVerifyError(message: String?)
}
