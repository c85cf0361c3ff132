/*
 * Edits the time and date of a time trigger and sends the result over EventBus. initCreate fills
 * min, hour, day and month from the clock in add mode, where it also creates the shared trigger,
 * or by parsing the passed "time" string otherwise. initView shows these values and wires the
 * dialogs. doSave writes the fields back into trigger and posts an add or edit event before
 * popping back to sceneAdd.
 */
package com.lorralix.meribee.rootview.smartview

import android.view.LayoutInflater
import android.view.View
import androidx.navigation.fragment.findNavController
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.mqttpub.Trigger
import com.lorralix.meribee.databinding.FragmentDailyBinding
import com.lorralix.meribee.dialogs.DateDialog
import com.lorralix.meribee.dialogs.TimeDialog
import com.lorralix.meribee.event.TriggerEvent
import com.lorralix.meribee.visible
import java.util.Calendar
import org.greenrobot.eventbus.EventBus

/**
 *  addEditDailyFragment
 */
class SmartDailyFragment : BaseFragment() {

    lateinit var binding: FragmentDailyBinding
    var isAdd = false
    /**
     * Month holds 1..12 for a set month and 0 for every month, mirroring "*" in the time string.
     */
    var min = 0
    var hour = 0
    var day = 0
    var month = 0

    companion object {

        /**
         * Shared across instances; doSave and the remove button read it, so in edit mode it must
         * already hold the trigger being edited.
         */
        var trigger:Trigger?=null
    }

    override fun initRootView(inflater: LayoutInflater): View {
        binding = FragmentDailyBinding.inflate(inflater)
        return binding.root
    }

    override fun initCreate() {
        super.initCreate()
        // Missing arguments count as edit mode.
        isAdd = arguments?.getBoolean("isAdd", false) ?: false

        if (isAdd) {
            val c = Calendar.getInstance()
            min = c.get(Calendar.MINUTE)
            hour = c.get(Calendar.HOUR_OF_DAY)
            day = c.get(Calendar.DAY_OF_MONTH)
            // Calendar.MONTH counts from 0, so +1 gives 1..12 and leaves 0 free for the
            // every-month case.
            month = c.get(Calendar.MONTH)+1
            // Example: 9:05 on March 7 gives "5 9 7 3 *", that is minute, hour, day and month,
            // then a trailing "*".
            trigger=Trigger("time",time = "$min $hour $day $month *")
        } else {
            val datetime = arguments?.getString("time", null)
            if (datetime != null) {
                // Expects at least four space-separated fields, and toInt throws on a non-numeric
                // one; for example, "30 6 15 * *" gives min 30, hour 6, day 15 and month 0.
                val time = datetime.split(" ")
                min = time[0].toInt()
                hour = time[1].toInt()
                day = time[2].toInt()
                // "*" in the month field means every month
                month =if (time[3]=="*") 0 else time[3].toInt()
            } else {
                // Without a time argument the editor starts at the current moment, but trigger is
                // left as it was.
                val c = Calendar.getInstance()
                min = c.get(Calendar.MINUTE)
                hour = c.get(Calendar.HOUR_OF_DAY)
                day = c.get(Calendar.DAY_OF_MONTH)
                month = c.get(Calendar.MONTH)+1
            }
        }
    }

    override fun initView() {
        super.initView()
        initToolbar(binding.headView.toolBar)
        if (isAdd) {
            binding.headView.title.setText(R.string.daily)
        } else {
            binding.headView.title.setText(R.string.edit_daily)
        }
        binding.rlTime.setOnClickListener {
            doTime()
        }
        binding.rlDate.setOnClickListener {
            doDate()
        }
        // The fields were already set by initCreate, so the labels show the starting values before
        // any dialog opens.
        setTime()
        setDate()
        binding.headView.done.setOnClickListener {
            doSave()
        }
        if (!isAdd) {
            visible(binding.remove)
        }
        binding.remove.setOnClickListener {
            // Posts the shared trigger for deletion without writing the edited fields into it.
            EventBus.getDefault().post(TriggerEvent(trigger,"TriggerDelete"))
            // Pops every screen above sceneAdd, leaving sceneAdd itself on top.
            findNavController().popBackStack(R.id.sceneAdd, false)
        }
    }

    private fun setTime() {
        binding.time.text = "${String.format("%02d", hour)}:${String.format("%02d", min)}"
    }

    private fun setDate() {
        // Indexed directly by month, so entry 0 serves the every-month case and entries 1..12 the
        // months, which needs at least 13 entries.
        val months = resources.getStringArray(R.array.month)
        binding.date.text = "${months[month]} $day"
    }

    private fun doSave() {

        // Month 0 is written back as "*"; for example, hour 9, min 5, day 7 and month 0 give "5 9
        // 7 * *".
        trigger!!.time="$min $hour $day ${if (month==0) "*" else month} *"

        if (isAdd) {
            EventBus.getDefault().post(TriggerEvent(trigger,"TriggerAdd"))
        }else{
            EventBus.getDefault().post(TriggerEvent(trigger,"TriggerEdit"))
        }

        findNavController().popBackStack(R.id.sceneAdd, false)
    }

    private fun doTime() {
        // TimeDialog takes minute before hour but returns the pair as (hour, minute).
        var dialog = TimeDialog(context, min, hour)
        dialog.setListener(object : TimeDialog.TimerListener {
            override fun getTime(time: Pair<Int, Int>) {
                hour = time.first
                min = time.second
                setTime()
            }
        })
        dialog.show()
    }

    private fun doDate() {
        // DateDialog takes (day, month) but returns the pair as (month, day).
        var dialog = DateDialog(context, day, month)
        dialog.setListener(object : DateDialog.TimerListener {
            override fun getTime(time: Pair<Int, Int>) {
                month = time.first
                day = time.second
                setDate()
            }
        })
        dialog.show()
    }

    override fun onNavigationOnClick(view: View) {
        activity?.onBackPressed()
    }
}
