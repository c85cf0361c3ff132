/*
 * A time picker. The caller passes the starting minute and hour, and optionally a title and the
 * top hour, then sets a TimerListener. OK dismisses the dialog and reports the wheel positions.
 * Cancel dismisses it with no callback.
 */
package com.lorralix.meribee.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.lorralix.commonpart.views.ArrayWheelAdapter
import com.lorralix.commonpart.views.WheelView
import com.lorralix.meribee.R

/**
 * Hour and minute wheels (hours 0..maxHour). OK reports (hour, min) and closes.
 */
class TimeDialog(
    context: Context?,
    private val min: Int,
    private val hour: Int,
    private val title: String? = null,
    private val maxHour: Int = 23
) : Dialog(requireNotNull(context)) {

    /**
     * The pair's first value is the hour and its second value is the minute, which is the reverse
     * of the constructor's (min, hour) order.
     */
    interface TimerListener {
        fun getTime(time: Pair<Int, Int>)
    }

    private var listener: TimerListener? = null

    fun setListener(listener: TimerListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_time)
        findViewById<TextView>(R.id.title).text = title ?: context.getString(R.string.frame_select_time)
        val hourWheel = findViewById<WheelView>(R.id.hourWheel)
        val minWheel = findViewById<WheelView>(R.id.minWheel)
        hourWheel.adapter = ArrayWheelAdapter((0..maxHour).toList())
        minWheel.adapter = ArrayWheelAdapter((0..59).toList())
        // Both lists start at 0, so a wheel index equals the number it shows. For example, hour 7
        // selects index 7, and currentItem reads back as the value itself.
        hourWheel.setCurrentItem(hour)
        minWheel.setCurrentItem(min)
        findViewById<TextView>(R.id.ok).setOnClickListener {
            dismiss()
            listener?.getTime(Pair(hourWheel.currentItem, minWheel.currentItem))
        }
        findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }
    }
}
