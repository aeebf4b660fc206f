package app.sdk.core.callback.autosync

import org.json.JSONObject

/**
 * Receives the organization's timestamp JSON, an empty (null) body, or an error whose message may
 * be null.
 */
interface AutoSyncListener {
    fun onAutoSyncLoaded(jsonResponse: JSONObject)
    fun onAutoSyncEmpty()
    fun onError(message: String?)
}
