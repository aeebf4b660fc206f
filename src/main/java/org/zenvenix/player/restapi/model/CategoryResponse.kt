/*
 * Gson model of a category reply whose data wraps one CategoryData under the key category.
 */
package org.zenvenix.player.restapi.model

import com.google.gson.annotations.SerializedName

class CategoryResponse {

    var error: Boolean = false

    var code: Int = 0

    var message: Array<String>? = null

    var data: CateData? = null

    @SerializedName("process_time")
    var processTime: Double = 0.toDouble()

    class CateData {
        var category: CategoryData? = null
    }

}
