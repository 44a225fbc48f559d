package com.zenreria.pickmedialib

import android.os.Parcel
import android.os.Parcelable

/** One media file: display name, absolute path and duration in ms (0 for pictures). */
class MediaModel(var name: String = "", var path: String = "", var duration: Long = 0) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(path)
        dest.writeLong(duration)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaModel> {
            override fun createFromParcel(p: Parcel) =
                MediaModel(p.readString() ?: "", p.readString() ?: "", p.readLong())

            override fun newArray(size: Int) = arrayOfNulls<MediaModel>(size)
        }
    }
}
