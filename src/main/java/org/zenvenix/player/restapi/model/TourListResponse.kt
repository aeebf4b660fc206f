/*
 * Holds a parsed tour-list reply: error flag, code, messages, optional nested tours and processing
 * time.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class TourListResponse {


    var error: Boolean = false
    var code: Int = 0
    var message: Array<String>? = null
    var data: TourData? = null

    /**
     * Only this field has a JSON key that differs from its name.
     */
    @SerializedName("process_time")
    var processTime: Double = 0.toDouble()


    class TourData {
        var tours: List<Tour>? = null
    }

}
