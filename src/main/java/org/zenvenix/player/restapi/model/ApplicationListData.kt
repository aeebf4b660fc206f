/*
 * Gson wrapper for the applications list inside an application-list reply.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class ApplicationListData {
    @SerializedName("applications")

    var applications: List<ApplicationData>? = null
}
