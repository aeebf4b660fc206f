package app.login

import org.zenvenix.player.restapi.model.User

/**
 * Receives a login result from PlayerLoginRepository. A success carries the response code with
 * the user, or with the token and no user when the code asks for a second factor (1015). A failure
 * carries the server's first message or the transport error's message, which may be null.
 */
interface LoginCallback {
    fun onLoginSuccess(code: Int, user: User?, token: String?)
    fun onLoginFailure(message: String?)
}
