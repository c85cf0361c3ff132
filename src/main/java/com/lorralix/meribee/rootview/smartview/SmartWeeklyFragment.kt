/*
 * Lets the user choose a time of day and a set of weekdays for a time trigger, then sends the
 * trigger to other screens over EventBus. initCreate fills the hour, minute and weekday lists and
 * sets min, hour and the weekday selection, either from the clock in add mode or from a "time"
 * argument when editing. initView, which reads those values, binds them to two wheels and a
 * seven-column grid. doRandom and doSave both write to the shared companion trigger. doSave builds
 * a "minute hour * * days" string, posts an add or edit event and pops back to sceneAdd.
 */
package com.lorralix.meribee.rootview.smartview

import android.view.LayoutInflater
import android.view.View
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import com.lorralix.commonpart.views.ArrayWheelAdapter
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.adapter.RepeatAdapter
import com.lorralix.meribee.bean.RepeatBean
import com.lorralix.meribee.bean.mqttpub.Trigger
import com.lorralix.meribee.databinding.FragmentWeeklyBinding
import com.lorralix.meribee.dialogs.TimeDialog
import com.lorralix.meribee.event.TriggerEvent
import com.lorralix.meribee.visible
import java.util.Calendar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class SmartWeeklyFragment : BaseFragment() {
    lateinit var binding: FragmentWeeklyBinding
    /**
     * One entry per string in R.array.repeats, with value index + 1, so the first entry has value
     * 1; isSelect drives both the grid and the saved day list.
     */
    val repeats: ArrayList<RepeatBean> = ArrayList()
    lateinit var repeatAdapter: RepeatAdapter
    /**
     * Holds the fifth field of the time string, comma-separated day values or "*".
     */
    var weekly: String = "1,2,3,4,5,6,7"
    var isAdd: Boolean = false

    companion object {
        /**
         * This lives in the companion, so it is shared by every instance. Add mode replaces it,
         * while edit mode uses whatever it already holds, and doSave changes it and posts it.
         */
        var trigger: Trigger? = null
    }

    override fun initRootView(inflater: LayoutInflater): View {
        binding = FragmentWeeklyBinding.inflate(inflater)
        return binding.root
    }

    override fun initCreate() {
        super.initCreate()
        run {
            for (i in 0..23) {
                hourList.add(i)
            }
            for (i in 0..59) {
                minList.add(i)
            }

            // Every day starts selected, so in add mode, or when the fifth field is "*", all days
            // stay on.
            resources.getStringArray(R.array.repeats).forEachIndexed { index, string ->
                repeats.add(RepeatBean(string, index + 1, true))
            }

            isAdd = arguments?.getBoolean("isAdd", false) ?: false

            if (isAdd) {
                val c = Calendar.getInstance()
                min = c.get(Calendar.MINUTE)
                hour = c.get(Calendar.HOUR_OF_DAY)
                // At 09:05, for example, this gives "5 9 * * 1,2,3,4,5,6,7" with no random offset.
                trigger =
                    Trigger(type = "time", time = "$min $hour * * 1,2,3,4,5,6,7", randomTime = 0)
            } else {
                val timerStr = arguments?.getString("time", null)
                if (timerStr != null) {
                    // Format: "minute hour * * weekdays"
                    timerStr.split(" ").apply {
                        // The string needs at least five space-separated fields, with numbers in
                        // the first two. For example, "30 7 * * 1,3" gives min 30, hour 7 and only
                        // the days with values 1 and 3 selected.
                        min = get(0).toInt()
                        hour = get(1).toInt()
                        weekly = get(4)
                        if (weekly != "*") {
                            val selectIds = weekly.split(",")
                            repeats.forEach { repeat ->
                                repeat.isSelect = selectIds.contains(repeat.value.toString())
                            }
                        }
                    }
                } else {
                    val c = Calendar.getInstance()
                    min = c.get(Calendar.MINUTE)
                    hour = c.get(Calendar.HOUR_OF_DAY)
                    weekly = "1,2,3,4,5,6,7"
                }
            }
        }
    }

    var min = 0
    var hour = 0

    val hourList: ArrayList<Int> = ArrayList()
    val minList: ArrayList<Int> = ArrayList()
    override fun initView() {
        super.initView()
        initToolbar(binding.headView.toolBar)
        if (isAdd) {
            binding.headView.title.setText(R.string.weekly)
        } else {
            binding.headView.title.setText(R.string.edit_weekly)
        }

        // Seven columns, so each row of the grid shows seven weekday items.
        binding.rcv.layoutManager = GridLayoutManager(context, 7)
        repeatAdapter = RepeatAdapter(R.layout.item_repeat, repeats)
        binding.rcv.adapter = repeatAdapter
        // Toggling one day redraws only that cell and rechecks whether Done may be enabled.
        repeatAdapter.setOnItemClickListener { _, _, position ->
            repeats[position].isSelect = !repeats[position].isSelect
            repeatAdapter.notifyItemChanged(position)
            checkEnable()
        }
        binding.hourWheel.setCyclic(false)
        binding.minWheel.setCyclic(false)
        binding.hourWheel.adapter = ArrayWheelAdapter(hourList)
        binding.minWheel.adapter = ArrayWheelAdapter(minList)
        binding.hourWheel.setDividerColor(requireContext().getColor(R.color.White10))
        binding.hourWheel.setTextColorCenter(requireContext().getColor(R.color.white))
        binding.hourWheel.setTextColorOut(requireContext().getColor(R.color.grayText))
        binding.minWheel.setDividerColor(requireContext().getColor(R.color.White10))
        binding.minWheel.setTextColorCenter(requireContext().getColor(R.color.white))
        binding.minWheel.setTextColorOut(requireContext().getColor(R.color.grayText))
        // Both wheel lists start at 0, so an item's index equals its value and min or hour can be
        // used directly as the position.
        binding.minWheel.setCurrentItem(min)
        binding.hourWheel.setCurrentItem(hour)
        binding.headView.done.setOnClickListener { doSave() }
        if (!isAdd) {
            binding.remove.visible()
        }
        // Delete posts the shared trigger as it is and ignores the wheel and day settings.
        binding.remove.setOnClickListener {
            EventBus.getDefault().post(TriggerEvent(trigger, "TriggerDelete"))
            findNavController().popBackStack(R.id.sceneAdd, false)
        }

        binding.rlRandom.setOnClickListener {
            doRandom()
        }
        setRandomText()
    }

    private fun setRandomText() {
        trigger?.let { trigger ->
            val minute = (trigger.randomTime ?: 0) % 60
            val hour = (trigger.randomTime ?: 0) / 60
            if (hour == 0) {
                if (minute == 0) {
                    binding.randomTime.text = getString(R.string.no_random_time)
                } else {
                    binding.randomTime.text =
                        minute.toString() + getString(R.string.minute_abb)
                }
            } else {
                binding.randomTime.text =
                    hour.toString() + getString(R.string.hour_abb) + " " +
                            minute.toString() + getString(R.string.minute_abb)
            }
        }
    }

    private fun doRandom() {
        val minute = (trigger?.randomTime ?: 0) % 60
        val hour = (trigger?.randomTime ?: 0) / 60
        // The dialog opens at the current offset, split into minutes and hours.
        val timerDialog =
            TimeDialog(context, minute, hour, getString(R.string.random_time), 12)
        timerDialog.setListener(object : TimeDialog.TimerListener {
            override fun getTime(time: Pair<Int, Int>) {
                val h = time.first
                val m = time.second
                // The choice is stored back in minutes, so 2 h 15 m becomes 135. If trigger is
                // null the value is lost, but the label still updates.
                trigger?.randomTime = h*60 + m
                if (h == 0) {
                    if (m == 0) {
                        binding.randomTime.text =
                            getString(R.string.no_random_time)
                    } else {
                        binding.randomTime.text = m.toString() + getString(R.string.minute_abb)
                    }
                } else {
                    binding.randomTime.text = h.toString() + getString(R.string.hour_abb) + " " +
                            m.toString() + getString(R.string.minute_abb)
                }
            }
        })
        timerDialog.show()
    }

    private fun doSave() {
        // Wheel positions equal the chosen values because both lists start at 0.
        val min = binding.minWheel.currentItem
        val hour = binding.hourWheel.currentItem

        var weekStr = ""
        // Selected values are collected in array order, so days 1, 3 and 5 give "1,3,5," and the
        // trailing comma is then removed. With no day selected the result ends in an empty days
        // field.
        repeats.forEach {
            if (it.isSelect) {
                weekStr += "${it.value},"
            }
        }

        if (weekStr.endsWith(",")) {
            weekStr = weekStr.subSequence(0, weekStr.length - 1).toString()
        }
        // trigger must already be set here; in add mode initCreate sets it.
        trigger!!.time = "$min $hour * * $weekStr"
        if (isAdd) {
            EventBus.getDefault().post(TriggerEvent(trigger, "TriggerAdd"))
        } else {
            EventBus.getDefault().post(TriggerEvent(trigger, "TriggerEdit"))
        }
        // Passing false keeps sceneAdd on the back stack and removes only the screens above it.
        findNavController().popBackStack(R.id.sceneAdd, false)
    }

    private fun checkEnable() {
        // Done is enabled when at least one day is selected. This only runs after a toggle, so the
        // button's state before the first tap depends on the layout.
        var enable = false
        for (repeat in repeats) {
            if (repeat.isSelect) {
                enable = true
                break
            } else {
                enable = false
            }
        }
        binding.headView.done.isEnabled = enable
    }

    override fun onNavigationOnClick(view: View) {
        activity?.onBackPressed()
    }

    override fun onEnterAnimationEnd() {
        super.onEnterAnimationEnd()
    }
}
