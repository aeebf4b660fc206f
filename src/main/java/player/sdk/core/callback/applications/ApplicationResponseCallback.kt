package player.sdk.core.callback.applications

import org.zenvenix.player.restapi.model.ApplicationData

/**
 * Receives one page of the application list, an error whose message may be null, or the expired
 * session (code 1007). onSessionExpired has an empty default.
 */
interface ApplicationResponseCallback {
    fun onApplicationsLoaded(applications: List<ApplicationData>)
    fun onError(message: String?)
    fun onSessionExpired() {}
}
