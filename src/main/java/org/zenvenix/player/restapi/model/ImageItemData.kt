/*
 * Serializable state for one step image.
 */
package org.zenvenix.player.restapi.model

import java.io.Serializable

class ImageItemData : Serializable {

    var imagePath: String? = null
    var originalImagePath: String? = null
    var stepTitle: String? = ""
    var stepSetting: String? = ""
    var isImageUploading: Boolean = false
    var isEdited: Boolean = false
    var stepImageId: Int = 0
    var stepScreenId: Int = 0
    var isStepAdded: Boolean = false

    /**
     * Ignores the receiver and builds a new item from the argument. Both paths come from
     * item.originalImagePath, so an edited imagePath is dropped and every other field keeps its
     * default.
     */
    fun duplicate(item: ImageItemData): ImageItemData {
        val data = ImageItemData()
        data.imagePath = item.originalImagePath
        data.originalImagePath = item.originalImagePath
        return data
    }

}
