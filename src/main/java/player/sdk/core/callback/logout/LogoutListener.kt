package player.sdk.core.callback.logout

/**
 * Receives the sign-out result: success, a response with its error flag set, or a transport error
 * whose message may be null.
 */
interface LogoutListener {
    fun onLogoutSuccess()
    fun onLogoutFailure()
    fun onError(message: String?)
}
