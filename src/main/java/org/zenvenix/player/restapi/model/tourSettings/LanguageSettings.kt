/*
 * Holds an optional language and voice, mapped from same-named JSON keys.
 */
package org.zenvenix.player.restapi.model.tourSettings

import com.google.gson.annotations.SerializedName

class LanguageSettings(

        @SerializedName("language")
        var language: String? = null,

        @SerializedName("voice")
        var voice: String? = null
)
