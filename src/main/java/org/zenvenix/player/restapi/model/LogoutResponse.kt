/*
 * Holds the error flag, status code and message list from a logout reply.
 */
package org.zenvenix.player.restapi.model

class LogoutResponse {

    var error: Boolean = false

    var message: List<String>? = null
    var code: Int = 0

}
