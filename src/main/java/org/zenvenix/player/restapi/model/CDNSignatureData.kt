/*
 * Gson model carrying an application's CDN signature and its expiry; @Expose keeps these fields
 * when Gson excludes unannotated ones.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CDNSignatureData(
    @SerializedName("application_id")
    @Expose
    var applicationId: String? = null,
    @SerializedName("cdn_signature")
    @Expose
    var cdnSignature: String? = null,
    @SerializedName("cdn_signature_expiry")
    @Expose
    var cdnSignatureExpiry: Int? = null
)
