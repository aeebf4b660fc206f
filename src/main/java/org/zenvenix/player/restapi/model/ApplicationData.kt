/*
 * Holds one application record parsed from JSON by Gson and makes it Parcelable so it can be
 * passed between Android components. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them: twelve strings, then one byte for isSelected. categories is not
 * written to the parcel, so a record rebuilt from a parcel has null categories.
 */
package org.zenvenix.player.restapi.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ApplicationData() : Parcelable {
    @SerializedName("application_id")
    var application_id: String? = null

    @SerializedName("organization_id")
    var organization_id: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("image_id")
    var image_id: String? = null

    @SerializedName("is_active")
    var is_active: String? = null

    @SerializedName("creation_date")
    var creation_date: String? = null

    @SerializedName("modification_date")
    var modification_date: String? = null

    @SerializedName("is_default")
    var is_default: String? = null

    @SerializedName("image_path")
    var image_path: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("image_url")
    var image_url: String? = null


    /**
     * Local selection state that is carried in parcels but has no explicit JSON name.
     */
    var isSelected = false
    var categories: List<CategoryData>? = null

    /**
     * Any change of order here or in writeToParcel must be mirrored in the other, or values land
     * in the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        application_id = parcel.readString()
        organization_id = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        image_id = parcel.readString()
        is_active = parcel.readString()
        creation_date = parcel.readString()
        modification_date = parcel.readString()
        is_default = parcel.readString()
        image_path = parcel.readString()
        name = parcel.readString()
        image_url = parcel.readString()
        isSelected = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(application_id)
        parcel.writeString(organization_id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(image_id)
        parcel.writeString(is_active)
        parcel.writeString(creation_date)
        parcel.writeString(modification_date)
        parcel.writeString(is_default)
        parcel.writeString(image_path)
        parcel.writeString(name)
        parcel.writeString(image_url)
        // Stored as one byte, 1 for true and 0 for false; on reading, any non-zero byte means
        // true.
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android uses this to rebuild instances; newArray returns an array of nulls of the requested
     * size.
     */
    companion object CREATOR : Parcelable.Creator<ApplicationData> {
        override fun createFromParcel(parcel: Parcel): ApplicationData {
            return ApplicationData(parcel)
        }

        override fun newArray(size: Int): Array<ApplicationData?> {
            return arrayOfNulls(size)
        }
    }
}
