/*
 * A template base for the action screens. In initCreate, before any view exists, it calls the
 * subclass's handedIn, newAction and store, in that order. Parameter values are read from
 * serviceParams into fields, edited with the slider, the colour-temperature picker or the colour
 * picker (chosen by the service id), and written into a fresh JsonObject on done. Property actions
 * get none of these controls: their value was fixed when the action was built, so done posts them
 * unchanged.
 */
package com.lorralix.meribee.rootview.smartview

import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import com.google.gson.JsonObject
import com.lorralix.meribee.BaseFragment
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.mqttpub.Action
import com.lorralix.meribee.databinding.FragmentActionBinding
import com.lorralix.meribee.event.ActionEvent
import com.lorralix.meribee.visible
import org.greenrobot.eventbus.EventBus
import java.text.DecimalFormat

/**
 * Frame of the device and room action screens (args "isAdd", "serviceIdentifier"). In edit mode it changes the
 * Action handed in through the subclass's companion, in place, on done; in add mode it builds a new one. Done posts
 * ActionAdd/ActionEdit, remove posts ActionDelete, both then pop back to sceneAdd. The delay goes through
 * sceneDelayDest ("delay", ms), the transition time through transitionDest ("transitionTime", tenths of a second).
 */
abstract class SmartActionSetFragment : BaseFragment() {

    lateinit var binding: FragmentActionBinding
    var isAdd = false
    var serviceIdentifier = ""
    /**
     * After initCreate this is the same object passed to store, so in edit mode every change also
     * changes the caller's Action.
     */
    lateinit var current: Action

    /** Screen state kept across the delay and transition round trips (the view is rebuilt on return). */
    var sliderValue = 100
    /**
     * initCreate always sets this: the stored temperature, or the range's lower end when none is
     * stored.
     */
    var cct = 0
    var hue = 0
    var saturation = 100
    /**
     * In tenths of a second, as sent in TransitionTime: 15 means 1.5 s.
     */
    var transition = 0

    /**
     * Called from initCreate only when no handed-in action is used.
     */
    abstract fun newAction(): Action
    abstract fun handedIn(): Action?
    abstract fun store(action: Action)
    /**
     * Called from initView, once binding exists.
     */
    abstract fun setHeader()

    /** Colour temperature range in K. */
    open fun cctRange(): Pair<Int, Int> = Pair(2700, 6500)

    override fun initRootView(inflater: LayoutInflater): View {
        binding = FragmentActionBinding.inflate(inflater)
        return binding.root
    }

    override fun initCreate() {
        super.initCreate()
        isAdd = arguments?.getBoolean("isAdd", false) ?: false
        serviceIdentifier = arguments?.getString("serviceIdentifier", "") ?: ""
        // Add mode always builds a new action; edit mode builds one only when handedIn returns
        // null.
        current = (if (isAdd) null else handedIn()) ?: newAction()
        store(current)
        val params = current.serviceParams?.takeIf { it.isJsonObject }?.asJsonObject
        // A missing key, a non-numeric value or params that are not an object all give null, so
        // the field keeps its fallback.
        fun int(key: String) = try { params?.get(key)?.asInt } catch (e: Exception) { null }
        // Level wins over Percentage; with neither stored, the slider stays at 100.
        sliderValue = int(Action.ServiceParams.Level) ?: int(Action.ServiceParams.Percentage) ?: sliderValue
        cct = int(Action.ServiceParams.ColorTemperature) ?: cctRange().first
        hue = int(Action.ServiceParams.Hue) ?: hue
        saturation = int(Action.ServiceParams.Saturation) ?: saturation
        transition = int(Action.ServiceParams.TransitionTime) ?: 0
    }

    override fun initData() {
        super.initData()
        // Results from the picker screens under these keys arrive once this fragment is started
        // again after the pop back. The delay goes straight into current, while the transition
        // only reaches the params in doSave.
        setFragmentResultListener("delay") { _, bundle ->
            current.delay = bundle.getInt("delay", 0)
            setDelayText()
        }
        setFragmentResultListener("transitionTime") { _, bundle ->
            transition = bundle.getInt("transitionTime", 0)
            setTransitionText()
        }
    }

    override fun initView() {
        super.initView()
        initToolbar(binding.headView.toolBar)
        setHeader()
        if (isAdd) {
            binding.headView.title.setText(R.string.add_action)
        } else {
            binding.headView.title.setText(R.string.edit_action)
            binding.remove.visible()
        }
        val sid = serviceIdentifier
        val propTexts = SmartOptions.actionProperties[sid]
        // A property action whose id has no text table falls through to the service branch below.
        if (current.outType == Action.outType_property && propTexts != null) {
            current.propValue?.toIntOrNull()?.let { propTexts[it] }?.let { binding.state.setText(it) }
        } else {
            SmartOptions.serviceTexts[sid]?.let { binding.state.setText(it) }
            when (sid) {
                // Lift and tilt share the 0..100 slider with level and are saved as Percentage
                // instead.
                LEVEL, LIFT, TILT -> setSlider()
                CCT -> setCct()
                HUE_SAT -> {
                    binding.colorPick.visible()
                    binding.colorPick.setColor(hue, saturation)
                    binding.colorPick.setOnColorChangedListener { h, sat ->
                        hue = h
                        saturation = sat
                    }
                }
            }
            // Only level, colour temperature and hue/saturation carry a transition time; the
            // window covering services do not.
            if (sid == LEVEL || sid == CCT || sid == HUE_SAT) {
                binding.rlTransitionTime.visible()
                setTransitionText()
                binding.rlTransitionTime.setOnClickListener {
                    // The current value is handed to the picker, which answers through the
                    // "transitionTime" result above.
                    findNavController().navigate(R.id.transitionDest, bundleOf("transitionTime" to transition))
                }
            }
        }
        binding.rlDelay.visible()
        setDelayText()
        binding.rlDelay.setOnClickListener {
            findNavController().navigate(R.id.sceneDelayDest, bundleOf("delay" to current.delay))
        }
        binding.headView.done.setOnClickListener { doSave() }
        binding.remove.setOnClickListener {
            EventBus.getDefault().post(ActionEvent(current, null, "ActionDelete"))
            findNavController().popBackStack(R.id.sceneAdd, false)
        }
    }

    private fun setSlider() {
        binding.rlbr.visible()
        // Fixed at 0..100, and Level is saved as this value without any rescaling.
        binding.sbBr.max = 100
        binding.sbBr.progress = sliderValue
        binding.brValue.text = getString(R.string.value_percent, sliderValue)
        binding.sbBr.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                sliderValue = progress
                binding.brValue.text = getString(R.string.value_percent, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun setCct() {
        val (min, max) = cctRange()
        // A stored temperature outside the device's range is clamped: 2000 with a range of
        // 2700..6500 becomes 2700.
        cct = cct.coerceIn(min, max)
        binding.cctPick.visible()
        binding.cctValue.visible()
        binding.cctValue.text = getString(R.string.cct_format, cct)
        binding.cctPick.setRange(min, max)
        binding.cctPick.setValue(cct)
        binding.cctPick.setOnValueChangedListener {
            cct = it
            binding.cctValue.text = getString(R.string.cct_format, it)
        }
    }

    private fun doSave() {
        val sid = serviceIdentifier
        // Property actions keep their propValue and parameters exactly as built.
        if (current.outType != Action.outType_property) {
            val params = JsonObject()
            when (sid) {
                LEVEL -> params.addProperty(Action.ServiceParams.Level, sliderValue)
                LIFT, TILT -> params.addProperty(Action.ServiceParams.Percentage, sliderValue)
                CCT -> params.addProperty(Action.ServiceParams.ColorTemperature, cct)
                HUE_SAT -> {
                    params.addProperty(Action.ServiceParams.Hue, hue)
                    params.addProperty(Action.ServiceParams.Saturation, saturation)
                }
            }
            // TransitionTime is added for the same three services that show the transition row.
            if (sid == LEVEL || sid == CCT || sid == HUE_SAT) {
                params.addProperty(Action.ServiceParams.TransitionTime, transition)
            }
            // Services without parameters keep whatever they carried.
            if (params.size() > 0) current.serviceParams = params
        }
        // In edit mode the posted object is the one the caller handed in, already changed.
        EventBus.getDefault().post(ActionEvent(current, null, if (isAdd) "ActionAdd" else "ActionEdit"))
        findNavController().popBackStack(R.id.sceneAdd, false)
    }

    private fun setTransitionText() {
        // Tenths are turned into seconds with up to two decimals: 15 shows "1.5" and 0 shows "0",
        // each followed by the unit.
        binding.transitionTime.text = DecimalFormat("###.##").format(transition * .1f) + getString(R.string.second_abb)
    }

    /** The delay in ms as "1h 2min 3s 45ms"-style text, "no" for none. */
    private fun setDelayText() {
        // Worked example: 3723045 ms splits into 45 ms, 3723 s giving 3 s, 62 min giving 2 min,
        // and 1 h.
        var value = current.delay
        val milliSecond = value % 1000
        value /= 1000
        val second = value % 60
        value /= 60
        val minute = value % 60
        val hour = value / 60
        val ms = getString(R.string.millisecond_abb)
        val s = getString(R.string.second_abb)
        // The largest non-zero unit picks the format, and smaller units are shown even when they
        // are zero; for example 60000 shows 1 min, 0 s and 0 ms.
        binding.delayTime.text = when {
            hour != 0 -> getString(R.string.delay_format, hour, minute, second, milliSecond)
            minute != 0 -> "$minute${getString(R.string.minute_abb)} $second$s $milliSecond$ms"
            second != 0 -> "$second$s $milliSecond$ms"
            milliSecond != 0 -> "$milliSecond$ms"
            else -> getString(R.string.no)
        }
    }

    override fun onNavigationOnClick(view: View) {
        activity?.onBackPressed()
    }

    /**
     * Service identifiers compared with serviceIdentifier to pick the controls in initView and the
     * parameter keys in doSave.
     */
    companion object {
        const val LEVEL = "LevelControlClusterMoveToLevelWithOnOff"
        const val CCT = "ControlClusterMoveToColorTemperature"
        const val HUE_SAT = "ControlClusterMoveToHueAndSaturation"
        const val LIFT = "WindowCoveringGoToLiftPercentage"
        const val TILT = "WindowCoveringGoToTiltPercentage"
    }
}
