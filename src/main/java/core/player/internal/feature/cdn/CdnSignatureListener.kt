package core.player.internal.feature.cdn

/**
 * Told when the CDN signature has been stored on the session user, or given an error whose message
 * may be null.
 */
interface CdnSignatureListener {
    fun onSuccess()
    fun onError(message: String?)
}
