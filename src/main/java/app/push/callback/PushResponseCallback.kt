/*
 * Callback that receives either a push API response or an error message.
 */
package app.push.callback

import org.zenvenix.player.restapi.model.PushClientApiResponse

interface PushResponseCallback {
    fun onResponse(pushClientApiResponse: PushClientApiResponse)
    fun onError(message: String?)
}
