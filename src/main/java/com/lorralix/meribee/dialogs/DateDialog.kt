/*
 * Lets the user pick a month and a day on two wheels, starting at the month and day passed in.
 * Month positions map one to one to wheel items, while days are shifted by one between the 1-based
 * value and the 0-based wheel index. OK closes the dialog and sends both values to the listener as
 * a Pair.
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
 * Month and day wheels. Month 0 is "every month" (R.array.month[0]), 1..12 the months; days
 * 1..31. OK reports (month, day) and closes.
 */
class DateDialog(context: Context?, private val day: Int, private val month: Int) :
    Dialog(requireNotNull(context)) {

    /**
     * first is the month item (0 for the R.array.month[0] entry), second is the day 1..31.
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
        setContentView(R.layout.dialog_date)
        findViewById<TextView>(R.id.title).setText(R.string.frame_select_date)
        val monthWheel = findViewById<WheelView>(R.id.monthWheel)
        val dayWheel = findViewById<WheelView>(R.id.dayWheel)
        monthWheel.adapter = ArrayWheelAdapter(context.resources.getStringArray(R.array.month).toList())
        dayWheel.adapter = ArrayWheelAdapter((1..31).toList())
        // The month is used as the wheel position unchanged, because item 0 is the extra first
        // entry.
        monthWheel.setCurrentItem(month)
        // Converts the 1-based day to a wheel index, e.g. day 15 selects item 14; OK adds the 1
        // back, so the listener gets 15.
        dayWheel.setCurrentItem(day - 1)
        findViewById<TextView>(R.id.ok).setOnClickListener {
            dismiss()
            listener?.getTime(Pair(monthWheel.currentItem, dayWheel.currentItem + 1))
        }
        findViewById<TextView>(R.id.cancel).setOnClickListener { dismiss() }
    }
}
