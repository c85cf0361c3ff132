/*
 * Shows one device's detail screen. It reads the device and the fromRoom flag from the launching
 * intent into a DeviceViewModel. It then picks which fragment the device navigation graph opens
 * on, based on device type, sensor or generic subtype, or the thermostat's property set. navTo
 * finds the nav_host fragment that initRootView sets up, so initRootView must run before initData.
 * The activity also drops cached properties when an event reports that the shown device went out,
 * and it signals back presses through the view model.
 */
package com.lorralix.meribee.rootview.deviceview

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.lorralix.commonpart.utils.LogUtils
import com.lorralix.meribee.BaseActivity
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.DevicePropertyManager
import com.lorralix.meribee.bean.DeviceType
import com.lorralix.meribee.bean.GenericType
import com.lorralix.meribee.bean.SensorType
import com.lorralix.meribee.bean.TslManager
import com.lorralix.meribee.bean.mqttsub.Device
import com.lorralix.meribee.databinding.ActivityNavBinding
import com.lorralix.meribee.event.DeviceEvent
import com.lorralix.meribee.utils.DeviceTypeUtils
import org.greenrobot.eventbus.Subscribe

class DeviceActivity : BaseActivity() {

    lateinit var binding: ActivityNavBinding
    lateinit var viewModel: DeviceViewModel

    override fun initRootView() {
        super.initRootView()
        binding = ActivityNavBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val host = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        // The graph starts at its default start destination. navTo later swaps in a copy with a
        // different start, and branches that never call navTo keep this default.
        host.navController.setGraph(R.navigation.nav_device)
    }

    override fun initData() {
        super.initData()
        // The device may be null. The TSL lookup below then uses an empty ID.
        val device = intent.getParcelableExtra<Device>("device")
        val fromRoom = intent.getBooleanExtra("fromRoom", false)
        // The provider is scoped to this activity, so later lookups with the same owner return
        // this instance and its values.
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        viewModel.device.value = device
        viewModel.fromRoom.value = fromRoom
        val tsl = TslManager.getTsl(device?.deviceID ?: "")
        when (DeviceTypeUtils.getDeviceType(device)) {
            // LIGHT calls navTo nowhere, so the default start destination stays.
            DeviceType.LIGHT -> {
            }

            DeviceType.SWITCH -> {
                // If two or more switch devices share this ID, a list screen opens. With one or
                // none, the device itself opens in switchFragment.
                if (DeviceManager.getSwitchDevices(device?.deviceID).size > 1) {
                    navTo(R.id.switchListFragment)
                } else {
                    // Only this branch fills switchDevice, so switchFragment expects it already
                    // set.
                    viewModel.switchDevice.value = device
                    navTo(R.id.switchFragment)
                }
            }

            DeviceType.SENSOR -> {
                val subSensors =
                    DeviceTypeUtils.getSensorType(device)
                when (subSensors) {
                    SensorType.DoorSensor -> {
                        navTo(R.id.doorSensor)
                    }

                    SensorType.OccupancySensor -> {
                        navTo(R.id.occupancyFragment)
                    }

                    SensorType.Sensor4In1 -> {
                        navTo(R.id.sensorListFragment)
                    }

                    SensorType.MotionSensor -> {
                        navTo(R.id.motionFragment)
                    }

                    SensorType.TemperatureSensor -> {
                        navTo(R.id.temperatureFragment)
                    }

                    SensorType.HumiditySensor -> {
                        navTo(R.id.humidityFragment)
                    }

                    SensorType.IlluminationSensor -> {
                        navTo(R.id.illuminationFragment)
                    }

                    else -> {
                        // Sensor subtypes not matched above fall back to the deviceSet
                        // destination.
                        navTo(R.id.deviceSet)
                    }
                }
            }

            DeviceType.GENERIC -> {
                when (DeviceTypeUtils.getGenericType(device)) {
                    GenericType.SOCKET -> {
                        navTo(R.id.socketFragment)
                    }

                    // Generic types other than SOCKET and GreenPower leave the default start
                    // destination.
                    GenericType.GreenPower -> {
                        navTo(R.id.deviceSet)
                    }

                    else -> {}
                }

            }

            DeviceType.HVAC -> {
                // With no TSL the properties cannot be checked, so the plain thermostat screen
                // opens.
                if (tsl != null) {
                    // Only property identifiers are collected. All four checked names must be
                    // present, and missing any one selects thermostatFragment.
                    val tslList = mutableListOf<String>()
                    tsl.properties.forEach {
                        tslList.add(it.identifier)
                    }
                    // A thermostat exposing battery, anti-freeze and boost properties is a radiator valve
                    if (tslList.contains("BatteryPercentageRemaining") && tslList.contains(
                            "BatteryVoltage"
                        ) && tslList.contains("ThermostatAntiFreezingTemperature")
                        && tslList.contains(
                            "ThermostatBoostModeTime"
                        )
                    ) {
                        navTo(R.id.thermostatValveFragment)
                    } else {
                        navTo(R.id.thermostatFragment)
                    }
                } else {
                    navTo(R.id.thermostatFragment)
                }
            }

            DeviceType.CURTAIN -> {
                navTo(R.id.curtainFragment)
            }

            DeviceType.MEASURE -> {
                navTo(R.id.measureFragment)
            }

            else -> {
                navTo(R.id.deviceSet)
            }
        }
    }

    /**
     * The graph is re-inflated on each call rather than edited in place, so each call starts from
     * the graph resource with only the start destination changed.
     */
    private fun navTo(targetId: Int) {
        val host = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        val navInflater = host.navController.navInflater
        val navGraph = navInflater.inflate(R.navigation.nav_device)
        navGraph.setStartDestination(targetId)
        // Assigning the graph opens it at the new start destination. The target becomes the first
        // screen rather than a screen pushed on the default one.
        host.navController.graph = navGraph
    }

    override fun initView() {
        super.initView()
    }


    @Subscribe
    fun getDeviceEvent(event: DeviceEvent) {
        // Other messages are ignored. Properties are removed only when the event's ID equals the
        // ID of the device this screen holds.
        if (event.msg == "DeviceOut") {
            val device=viewModel.device.value
            if (device?.deviceID == event.deviceId) {
                DevicePropertyManager.remove(event.deviceId)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        LogUtils.print("device on back")
        // Observers of onBackClick learn of the press after the default back handling has already
        // run.
        viewModel.onBackClick.value = true
    }
}
