package com.zenreria.zdzq.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Lies over the camera preview and draws the focus square where the user tapped.
 */
class CameraFocusView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val half = 36 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.YELLOW
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private var focusRect: RectF? = null

    fun setTouchFoucusRect(x: Float, y: Float) {
        focusRect = RectF(x - half, y - half, x + half, y + half)
        postInvalidate()
    }

    // May be called from the camera's thread, hence postInvalidate.
    fun disDrawTouchFocusRect() {
        focusRect = null
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        focusRect?.let { canvas.drawRect(it, paint) }
    }
}
