package com.zenreria.pickmedialib

/** What the picker shows (audio, picture or video), how many items to pick and the preselected ones. */
class PickerMediaParameter {
    internal var type = PICTURE
    internal var min = 1
    internal var max = 1
    internal var data = ArrayList<MediaModel>()

    fun audio() = apply { type = AUDIO }

    fun picture() = apply { type = PICTURE }

    fun video() = apply { type = VIDEO }

    fun min(n: Int) = apply { min = n }

    fun max(n: Int) = apply { max = n }

    fun pickerData(preselected: ArrayList<MediaModel>) = apply { data = preselected }

    companion object {
        const val AUDIO = 1
        const val PICTURE = 2
        const val VIDEO = 3
    }
}
