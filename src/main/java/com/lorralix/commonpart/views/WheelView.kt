/*
 * Keeps a selected index plus a pixel offset for the drag in progress. onDraw lays rows one item
 * height apart around the centre, shifted by offset. onTouchEvent adds the drag to offset and
 * turns every half item height into a step of the index, keeping the remainder. Release drops the
 * offset, so the wheel snaps to the selected row with no fling. indexAt resolves neighbours for
 * drawing and dragging, wrapping or stopping at the ends by the cyclic flag.
 */
package com.lorralix.commonpart.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

/**
 * A vertical picker wheel: the selected item sits between two divider lines in the middle, the
 * neighbours above and below. Dragging moves the selection one item per item height; with
 * setCyclic(true) it wraps around at both ends.
 */
class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /**
     * Five rows fill the height, so each row is height / 5 tall.
     */
    private val visibleItems = 5
    private var cyclic = true
    private var current = 0
    /**
     * Vertical shift of all rows while dragging; positive moves them down, and onTouchEvent keeps
     * it within about half a row.
     */
    private var offset = 0f
    private var lastY = 0f
    private var dividerColor = Color.LTGRAY
    private var textColorCenter = Color.BLACK
    private var textColorOut = Color.GRAY
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, resources.displayMetrics)
    }

    var adapter: WheelAdapter<*>? = null
        set(value) {
            field = value
            // A shorter list may leave the old index past its end, so it is clamped; an empty
            // adapter gives 0.
            current = current.coerceIn(0, maxOf(0, count() - 1))
            offset = 0f
            invalidate()
        }

    /** Index of the selected item. */
    val currentItem: Int
        get() = current

    fun setCurrentItem(index: Int) {
        val n = count()
        current = when {
            n == 0 -> 0
            // floorMod also wraps negatives: index -1 with 10 items selects 9.
            cyclic -> Math.floorMod(index, n)
            else -> index.coerceIn(0, n - 1)
        }
        offset = 0f
        invalidate()
    }

    fun setCyclic(cyclic: Boolean) {
        this.cyclic = cyclic
        invalidate()
    }

    fun setDividerColor(color: Int) {
        dividerColor = color
        invalidate()
    }

    fun setTextColorCenter(color: Int) {
        textColorCenter = color
        invalidate()
    }

    fun setTextColorOut(color: Int) {
        textColorOut = color
        invalidate()
    }

    private fun count(): Int = adapter?.getItemsCount() ?: 0

    private fun itemHeight(): Float = height.toFloat() / visibleItems

    /** The item delta steps away from the current one, or -1 when there is none. */
    private fun indexAt(delta: Int): Int {
        val n = count()
        if (n == 0) return -1
        val i = current + delta
        // Example: current 0, delta -1 and 10 items give 9 when cyclic and -1 otherwise, so
        // nothing is drawn above the first item.
        return if (cyclic) Math.floorMod(i, n) else if (i in 0 until n) i else -1
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for two text heights per row; resolveSize lets an exact or smaller parent height
        // win.
        val wanted = ((paint.textSize * 2f) * visibleItems).toInt()
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(wanted, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val itemH = itemHeight()
        val centerY = height / 2f
        paint.color = dividerColor
        canvas.drawLine(0f, centerY - itemH / 2, width.toFloat(), centerY - itemH / 2, paint)
        canvas.drawLine(0f, centerY + itemH / 2, width.toFloat(), centerY + itemH / 2, paint)
        val wheel = adapter ?: return
        // Three rows on each side, one more than fit, so a row scrolling in at the edge is drawn
        // too.
        val half = visibleItems / 2 + 1
        for (k in -half..half) {
            val index = indexAt(k)
            if (index < 0) continue
            val y = centerY + k * itemH + offset
            paint.color = if (k == 0) textColorCenter else textColorOut
            // Ascent is negative and descent positive, so this centres the text vertically on y.
            val baseline = y - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(wheel.getItem(index).toString(), width / 2f, baseline, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no items, the touch is not consumed.
        if (count() == 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the vertical drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                offset += event.y - lastY
                lastY = event.y
                val itemH = itemHeight()
                // Dragging down brings earlier items to the centre.
                while (offset > itemH / 2) {
                    // At a non-cyclic end the drag stops and offset resets instead of stepping
                    // past the first item.
                    if (indexAt(-1) < 0) { offset = 0f; break }
                    // Example: row height 40 and offset 25 pass the 20 threshold, so current moves
                    // back one and offset becomes -15, keeping the rows under the finger.
                    current = indexAt(-1); offset -= itemH
                }
                while (offset < -itemH / 2) {
                    if (indexAt(1) < 0) { offset = 0f; break }
                    current = indexAt(1); offset += itemH
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // No fling or animation: the selected row snaps back to the centre.
                offset = 0f
                invalidate()
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
