/*
 * Keeps hue and saturation as clamped ints and draws them as a shaded rectangle with a marker.
 * onSizeChanged rebuilds the shader for the new size, onDraw maps the two values to the marker
 * position, and onTouchEvent maps the touch point back. setColor changes the values from code
 * without calling the listener, which fires only when the finger lifts.
 */
package com.lorralix.commonpart.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Hue (left to right, 0..359) and saturation (bottom to top, 0..100) picker. A touch moves the
 * marker and reports the colour.
 */
class ColorPickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.WHITE
    }
    private var hue = 0
    private var saturation = 100
    private var listener: ((hue: Int, saturation: Int) -> Unit)? = null

    fun setOnColorChangedListener(listener: (hue: Int, saturation: Int) -> Unit) {
        this.listener = listener
    }

    fun setColor(hue: Int, saturation: Int) {
        this.hue = hue.coerceIn(0, 359)
        this.saturation = saturation.coerceIn(0, 100)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Seven stops at 0, 60 … 300, with 360 folded to 0, so red appears at both ends of the
        // width.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f % 360f, 1f, 1f)) }
        val hueShader = LinearGradient(0f, 0f, w.toFloat(), 0f, hues, null, Shader.TileMode.CLAMP)
        // Transparent at the top, white at the bottom.
        val satShader = LinearGradient(0f, 0f, 0f, h.toFloat(), Color.TRANSPARENT, Color.WHITE, Shader.TileMode.CLAMP)
        // The white layer is drawn over the hues, so colours fade to white toward the bottom,
        // matching saturation 0 there.
        paint.shader = ComposeShader(hueShader, satShader, PorterDuff.Mode.SRC_OVER)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        val x = hue / 359f * width
        val y = (1f - saturation / 100f) * height
        canvas.drawCircle(x, y, 12f, marker)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both sizes are divisors below, so nothing is consumed before layout.
        if (width == 0 || height == 0) return false
        // Example: a touch at a third of the width gives hue 119, since 119.67 truncates; a touch
        // at the top edge gives saturation 100.
        hue = (event.x / width * 359f).toInt().coerceIn(0, 359)
        saturation = ((1f - event.y / height) * 100f).toInt().coerceIn(0, 100)
        invalidate()
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            listener?.invoke(hue, saturation)
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
