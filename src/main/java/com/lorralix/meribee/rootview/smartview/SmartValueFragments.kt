package com.lorralix.meribee.rootview.smartview

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.findNavController
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.databinding.ToolbarBinding
import com.lorralix.meribee.utils.ToastUtil
import java.math.BigDecimal
import java.text.DecimalFormat

/**
 * Frame of the number screens: one field, done returns result() under resultKey() as a fragment result and goes
 * back; a value out of range is refused with a toast.
 */
abstract class SmartValueFragment : BaseFragment() {
    lateinit var head: ToolbarBinding
    lateinit var tip: TextView
    lateinit var edit: EditText
    lateinit var unit: TextView
    lateinit var check: CheckBox

    override fun initRootView(inflater: LayoutInflater): View {
        val root = inflater.inflate(R.layout.fragment_smart_value, null, false)
        head = ToolbarBinding.bind(root.findViewById(R.id.headView))
        tip = root.findViewById(R.id.valueTip)
        edit = root.findViewById(R.id.valueEdit)
        unit = root.findViewById(R.id.valueUnit)
        check = root.findViewById(R.id.valueCheck)
        return root
    }

    override fun initView() {
        super.initView()
        initToolbar(head.toolBar)
        head.done.setOnClickListener {
            val value = result()
            if (value == null) {
                ToastUtil.showToast(R.string.out_range)
                return@setOnClickListener
            }
            setFragmentResult(resultKey(), bundleOf(resultKey() to value))
            findNavController().navigateUp()
        }
        setup()
    }

    abstract fun resultKey(): String

    /** Fills the screen from the arguments. */
    abstract fun setup()

    /** The value to return, or null when the field is out of range. */
    abstract fun result(): Int?

    /** The field as seconds with up to [decimals] decimals, scaled by 10^decimals; null if not a number in range. */
    fun scaled(decimals: Int, max: Long): Int? = try {
        val v = BigDecimal(edit.text.toString().trim()).movePointRight(decimals)
        if (v.signum() < 0 || v.compareTo(BigDecimal(max)) > 0 || v.stripTrailingZeros().scale() > 0) null
        else v.toInt()
    } catch (e: Exception) {
        null
    }

    fun setDecimal(decimals: Int) {
        edit.inputType = if (decimals > 0) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        else InputType.TYPE_CLASS_NUMBER
    }
}

/** repeatDest: arg and result "count", 1..65534 times or 65535 for keep repeating. */
class SmartRepeatFragment : SmartValueFragment() {
    override fun resultKey() = "count"

    override fun setup() {
        head.title.setText(R.string.sb_repeat)
        tip.text = getString(R.string.range_value) + " 1~65534"
        setDecimal(0)
        check.visibility = View.VISIBLE
        check.setText(R.string.keep_repeating)
        val count = arguments?.getInt("count", 1) ?: 1
        check.isChecked = count == 65535
        edit.setText(if (count in 1..65534) count.toString() else "1")
        edit.isEnabled = !check.isChecked
        check.setOnCheckedChangeListener { _, checked -> edit.isEnabled = !checked }
    }

    override fun result(): Int? {
        if (check.isChecked) return 65535
        val count = scaled(0, 65534) ?: return null
        return if (count >= 1) count else null
    }
}

/**
 * delayDest and sceneDelayDest: arg "delay" in milliseconds. With "delayType" 2 (the automation delay) the result
 * "delay" is whole seconds, otherwise milliseconds (the field then takes seconds with up to 3 decimals).
 */
class SmartDelayFragment : SmartValueFragment() {
    var delayType = 0
    val maxSeconds = 86399L

    override fun resultKey() = "delay"

    override fun setup() {
        delayType = arguments?.getInt("delayType", 0) ?: 0
        head.title.setText(R.string.sb_delay)
        tip.text = getString(R.string.range_value) + " 0~" + maxSeconds
        unit.setText(R.string.second_abb)
        val ms = arguments?.getInt("delay", 0) ?: 0
        if (delayType == 2) {
            setDecimal(0)
            edit.setText((ms / 1000).toString())
        } else {
            setDecimal(3)
            edit.setText(DecimalFormat("0.###").format(ms / 1000.0))
        }
    }

    override fun result(): Int? =
        if (delayType == 2) scaled(0, maxSeconds) else scaled(3, maxSeconds * 1000)
}

/** transitionDest: arg and result "transitionTime" in tenths of a second (0..65535); the field takes seconds. */
class SmartTransitionFragment : SmartValueFragment() {
    override fun resultKey() = "transitionTime"

    override fun setup() {
        head.title.setText(R.string.sb_transition_time)
        tip.text = getString(R.string.range_value) + " 0~6553.5"
        unit.setText(R.string.second_abb)
        setDecimal(1)
        val tenths = arguments?.getInt("transitionTime", 0) ?: 0
        edit.setText(DecimalFormat("0.#").format(tenths / 10.0))
    }

    override fun result(): Int? = scaled(1, 65535)
}
