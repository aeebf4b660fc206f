/*
 * Gson model for a single-application reply, with the record nested inside AppData.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class ApplicationResponse
{
     var error = false

    var code = 0

    var message: Array<String>? = null

    var data: AppData? = null

    @SerializedName("process_time")
     var processTime = 0.0


    class AppData {
        /**
         * Reading application before Gson sets it throws.
         */
        lateinit var application: ApplicationData
    }
}
