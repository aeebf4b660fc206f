/*
 * Gson model for an application-list reply: error flag, numeric code, message strings, the list
 * payload and the server processing time.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class AllApplicationApiResponse {
    @SerializedName("error")
    var error: Boolean = false

    @SerializedName("code")
    var code = 0

    @SerializedName("message")
    var message: Array<String>? = null


    @SerializedName("data")
    var data: ApplicationListData? = null


    @SerializedName("process_time")
    var processTime = 0.0

}
