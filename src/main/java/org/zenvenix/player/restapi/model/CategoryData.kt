/*
 * Holds one category that Gson parses from the JSON keys named in each @SerializedName, and lets
 * it move between Android components as a Parcelable. The parcel constructor and writeToParcel
 * handle the same 24 string fields in the same order, so adding, removing or reordering a field
 * must change both. languages and tours are not written to the parcel, so a copy made through
 * CREATOR has both set to null.
 */
package org.zenvenix.player.restapi.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * The no-argument primary constructor leaves every field null; both Gson and the parcel
 * constructor start from that state.
 */
class CategoryData() : Parcelable {

    @SerializedName("category_id")
    var category_id: String? = null

    @SerializedName("category_title")
    var category_title: String? = null

    @SerializedName("category_description")
    var category_description: String? = null

    @SerializedName("image_path")
    var image_path: String? = null

    /**
     * Flags and counts like this one are kept as the strings that were sent, so callers must
     * compare or parse them themselves.
     */
    @SerializedName("has_tour")
    var has_tour: String? = null

    @SerializedName("has_child")
    var has_child: String? = null

    @SerializedName("image_url")
    var image_url: String? = null

    @SerializedName("total_publish_tour")
    var total_publish_tour: String? = null

    @SerializedName("total_unpublish_tour")
    var total_unpublish_tour: String? = null

    @SerializedName("total_sub_category")
    var total_sub_category: String? = null

    @SerializedName("is_published")
    var is_published: String? = null

    @SerializedName("user_id")
    var user_id: String? = null

    @SerializedName("organization_id")
    var organization_id: String? = null

    @SerializedName("category_image")
    var category_image: String? = null

    @SerializedName("parent_id")
    var parent_id: String? = null

    @SerializedName("settings")
    var settings: String? = null

    @SerializedName("category_order")
    var category_order: String? = null

    @SerializedName("is_overlay")
    var is_overlay: String? = null

    @SerializedName("is_active")
    var is_active: String? = null

    @SerializedName("creation_date")
    var creation_date: String? = null

    @SerializedName("modification_date")
    var modification_date: String? = null

    @SerializedName("application_id")
    var application_id: String? = null

    @SerializedName("language_data")
    var language_data: String? = null

    @SerializedName("type")
    var type: String? = null

    /**
     * The element type is Any, so no model class is bound to these entries; this list is not
     * parcelled.
     */
    @SerializedName("languages")
    var languages: List<out Any>? = null

    var tours: List<Tour>? = null

    /**
     * Reads fields in the order writeToParcel wrote them; any mismatch would put values into the
     * wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        category_id = parcel.readString()
        category_title = parcel.readString()
        category_description = parcel.readString()
        image_path = parcel.readString()
        has_tour = parcel.readString()
        has_child = parcel.readString()
        image_url = parcel.readString()
        total_publish_tour = parcel.readString()
        total_unpublish_tour = parcel.readString()
        total_sub_category = parcel.readString()
        is_published = parcel.readString()
        user_id = parcel.readString()
        organization_id = parcel.readString()
        category_image = parcel.readString()
        parent_id = parcel.readString()
        settings = parcel.readString()
        category_order = parcel.readString()
        is_overlay = parcel.readString()
        is_active = parcel.readString()
        creation_date = parcel.readString()
        modification_date = parcel.readString()
        application_id = parcel.readString()
        language_data = parcel.readString()
        type = parcel.readString()
    }

    /**
     * flags is not used; writeString accepts null, so a null field is read back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category_id)
        parcel.writeString(category_title)
        parcel.writeString(category_description)
        parcel.writeString(image_path)
        parcel.writeString(has_tour)
        parcel.writeString(has_child)
        parcel.writeString(image_url)
        parcel.writeString(total_publish_tour)
        parcel.writeString(total_unpublish_tour)
        parcel.writeString(total_sub_category)
        parcel.writeString(is_published)
        parcel.writeString(user_id)
        parcel.writeString(organization_id)
        parcel.writeString(category_image)
        parcel.writeString(parent_id)
        parcel.writeString(settings)
        parcel.writeString(category_order)
        parcel.writeString(is_overlay)
        parcel.writeString(is_active)
        parcel.writeString(creation_date)
        parcel.writeString(modification_date)
        parcel.writeString(application_id)
        parcel.writeString(language_data)
        parcel.writeString(type)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this creator through the static CREATOR field, so the companion must keep that
     * name.
     */
    companion object CREATOR : Parcelable.Creator<CategoryData> {
        override fun createFromParcel(parcel: Parcel): CategoryData {
            return CategoryData(parcel)
        }

        /**
         * Returns size nulls for the framework to fill; a size of 0 gives an empty array.
         */
        override fun newArray(size: Int): Array<CategoryData?> {
            return arrayOfNulls(size)
        }
    }
}
