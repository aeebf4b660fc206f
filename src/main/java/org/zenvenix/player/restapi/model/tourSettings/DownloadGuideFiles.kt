/*
 * Flags which guide file kinds to download, keyed by snake_case JSON names; only video defaults to
 * true, the others to false.
 */
package org.zenvenix.player.restapi.model.tourSettings

import com.google.gson.annotations.SerializedName

/**
 * Every flag is a nullable Boolean, so each can also hold null besides true or false.
 */
data class DownloadGuideFiles(

        @SerializedName("video_file")
        var videoFile: Boolean? = true,

        @SerializedName("pdf_file")
        var pdfFile: Boolean? = false,

        @SerializedName("pptx_file")
        var pptxFile: Boolean? = false,

        @SerializedName("gif_file")
        var gifFile: Boolean? = false,

        @SerializedName("text_file")
        var textFile: Boolean? = false,

        @SerializedName("word_file")
        var wordFile: Boolean? = false,

        @SerializedName("blog_file")
        var blogFile: Boolean? = false

)
