/*
 * Maps a colour-temperature value linearly onto the view's width. onSizeChanged builds the
 * warm-white-cool gradient, onDraw places the thumb from cct, and onTouchEvent turns a touch x
 * back into cct. Each move redraws, but the listener fires only on ACTION_UP, so callers get one
 * value per gesture.
 */
package com.lorralix.commonpart.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Colour-temperature bar from warm (min, left) to cool (max, right) with a thumb. A touch moves
 * the thumb and reports the value.
 */
class CctPickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.DKGRAY
    }
    private var min = 2700
    private var max = 6500
    private var listener: ((value: Int) -> Unit)? = null

    private var cct = 2700

    /** The selected colour temperature. */
    val value: Int
        get() = cct

    fun setRange(min: Int, max: Int) {
        this.min = min
        // Keeps max above min so that onDraw and onTouchEvent never divide by zero; setRange(3000,
        // 3000) gives 3000..3001.
        this.max = if (max > min) max else min + 1
        cct = cct.coerceIn(this.min, this.max)
        invalidate()
    }

    fun setValue(v: Int) {
        cct = v.coerceIn(min, max)
        invalidate()
    }

    fun setOnValueChangedListener(listener: (value: Int) -> Unit) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        bar.shader = LinearGradient(
            0f, 0f, w.toFloat(), 0f,
            intArrayOf(Color.rgb(255, 166, 77), Color.WHITE, Color.rgb(170, 200, 255)),
            null, Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height.toFloat()
        canvas.drawRoundRect(0f, 0f, width.toFloat(), h, h / 2, h / 2, bar)
        // Example: range 2700..6500, cct 4600 and width 380 give x = 1900 / 3800 * 380 = 190.
        val x = (cct - min).toFloat() / (max - min) * width
        // The centre is clamped so the whole circle stays inside the bar's rounded ends.
        canvas.drawCircle(x.coerceIn(h / 2, width - h / 2), h / 2, h / 2 - 2f, thumb)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Before layout there is no width to map against, so the touch is not consumed.
        if (width == 0) return false
        // A touch past either edge clamps to min or max; otherwise the result truncates, so the
        // middle of 2700..6500 gives 4600.
        cct = (min + (event.x / width).coerceIn(0f, 1f) * (max - min)).toInt()
        invalidate()
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            listener?.invoke(cct)
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
