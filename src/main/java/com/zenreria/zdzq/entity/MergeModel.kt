package com.zenreria.zdzq.entity

import android.media.MediaPlayer
import com.zenreria.pickmedialib.MediaModel

/**
 * One clip of a merge or mix: its trim (ms), its volume factor and its preview player.
 * Not a data class: picking the same file twice must give two separate entries.
 */
class MergeModel(val mediaModel: MediaModel) {
    var startTime = 0
    var endTime = 0
    var volume = 1f
    var isPrepared = false
    var mediaPlayer: MediaPlayer? = null
}
