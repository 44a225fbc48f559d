/*
 * Plays the video file named in its intent, under the title passed with it; playVideo builds that
 * intent.
 */
package com.zenreria.zdzq.activty

import android.content.Context
import android.content.Intent
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import kotlinx.android.synthetic.main.activity_simple_player.*

/**
 * Shows a title and plays one video file.
 */
class SimplePlayer : AdActivity() {

    companion object {
        @JvmStatic
        fun playVideo(context: Context, title: String, path: String) {
            // The "title" and "path" keys must match the ones init reads.
            context.startActivity(Intent(context, SimplePlayer::class.java).putExtra("title", title).putExtra("path", path))
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_simple_player

    override fun init() {
        topBar.setTitle(intent.getStringExtra("title"))
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        // topBar and video_view come from the synthetic bindings of activity_simple_player.
        // Playback starts as soon as the screen is set up.
        video_view.setVideoPath(intent.getStringExtra("path"))
        video_view.start()
    }
}
