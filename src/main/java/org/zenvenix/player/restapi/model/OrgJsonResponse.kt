package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON "data" key fills organization; Gson leaves it null when absent.
 */
data class OrgJsonResponse(

        @SerializedName("error")
        var error: Boolean = false,

        @SerializedName("code")
        var code: Int = 0,

        @SerializedName("message")
        var message: Array<String>? = null,

        @SerializedName("data")
        var organization:Organization?
)
