/*
 * Gson model of a reply envelope whose data field holds a CDNSignatureData; every field is
 * nullable and stays null when its key is missing.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CDNSignatureResponse(
        @SerializedName("error")
        @Expose
        var error: Boolean? = null,
        @SerializedName("code")
        @Expose
        var code: Int? = null,
        @SerializedName("message")
        @Expose
        var message: List<String>? = null,
        @SerializedName("data")
        @Expose
        var data: CDNSignatureData? = null,
        @SerializedName("process_time")
        @Expose
        var processTime: Double? = null){

}
