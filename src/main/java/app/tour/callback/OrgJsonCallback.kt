package app.tour.callback

import org.zenvenix.player.restapi.model.OrgJsonResponse

/**
 * Receives the loaded organization JSON, or an error whose message may be null.
 */
interface OrgJsonCallback {
    fun onOrgJsonLoaded(orgJsonResponse: OrgJsonResponse)
    fun onError(message: String?)
}
