package player.sdk.core.callback

import org.zenvenix.player.restapi.model.ApplicationData

/**
 * Receives a single loaded application, or an error whose message may be null.
 */
interface ApplicationCallback {
    fun onApplicationLoaded(appData: ApplicationData)
    fun onError(message: String?)
}
