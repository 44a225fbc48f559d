/*
 * Passes a media file's name and path between screens as a Parcelable, writing and reading the two
 * strings in a fixed order.
 */
package com.zenreria.pickmedialib

import android.os.Parcel
import android.os.Parcelable

/** One media file: display name and absolute path. */
class MediaModel @JvmOverloads constructor(var name: String = "", var path: String = "") : Parcelable {

    /**
     * The write order must match createFromParcel's read order: name, then path.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(path)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaModel> {
            override fun createFromParcel(p: Parcel) =
                MediaModel(p.readString() ?: "", p.readString() ?: "")

            override fun newArray(size: Int) = arrayOfNulls<MediaModel>(size)
        }
    }
}
