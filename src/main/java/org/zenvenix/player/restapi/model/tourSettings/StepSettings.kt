/*
 * Holds per-step flags forceSlideshow and hidePrevBtn, nullable, false by default, under
 * same-named JSON keys.
 */
package org.zenvenix.player.restapi.model.tourSettings

import com.google.gson.annotations.SerializedName

data class StepSettings(

        @SerializedName("forceSlideshow")
        var forceSlideshow: Boolean? = false,

        @SerializedName("hidePrevBtn")
        var hidePrevBtn: Boolean? = false
)
