/*
 * Holds one device's last known property values as public fields named after the gateway's keys.
 * The two static lists tell a filler which keys map to int fields and which to float fields. Each
 * field reads 0 until something sets it, except CurrentLevel, so a default 0 cannot be told apart
 * from a reported 0. Only a few values have bean accessors; the rest are read and written directly
 * as fields.
 */
package com.lorralix.meribee.bean;

import java.util.Arrays;
import java.util.List;

/**
 * Last known property values of one device. Field names equal the gateway's property keys
 * ("CurrentLevel", ...), because MqttListenerImp fills them by Gson and by
 * {@code getDeclaredField(key)}. Keys in {@link #intProperties} are int fields, keys in
 * {@link #floatProperties} are float fields; other keys are ignored.
 */
@SuppressWarnings("unused")
public class DeviceProperty {
    /**
     * Each name here must match an int field exactly, so a new int key needs both the entry and
     * the field.
     */
    public static final List<String> intProperties = Arrays.asList(
            "OnOff", "StartUpOnOff", "OnOffTransitionTime", "CurrentLevel", "CurrentHue",
            "CurrentSaturation", "ColorTemperature", "ContactSwitchStatus", "IllumMeasuredValue",
            "OccupancyState", "MotionSensorIntrusionIndication", "BatteryPercentageRemaining",
            "ThermostatSystemMode", "ThermostatTemperatureDisplayMode", "CurrentLiftPercentage",
            "CurrentTiltPercentage", "WindowCoveringType", "ThermostatAwayMode",
            "ThermostatBoostModeTime", "ThermostatKeypadLockout", "ExternalSwitchType",
            "FrequencyForPWM", "DimmingCurve");
    /**
     * Each name here must match a float field exactly, so a new float key needs both the entry and
     * the field.
     */
    public static final List<String> floatProperties = Arrays.asList(
            "RelativeHumidity", "TempMeasuredValue", "ThermostatLocalTemperature",
            "ThermostatOutdoorTemperature", "ThermostatOccupiedHeatingSetpoint",
            "ThermostatUnoccupiedHeatingSetpoint", "ActivePower", "CurrentSummationDelivered",
            "BatteryVoltage", "ThermostatAntiFreezingTemperature");

    /**
     * This field is in neither key list, so a reported key cannot overwrite it.
     */
    private String deviceId;

    /**
     * A value of 0 here reads as off, which is also its value before any report.
     */
    public int OnOff;
    public int StartUpOnOff;
    public int OnOffTransitionTime;
    /** Brightness 0..100; 100 until the device reports. */
    public int CurrentLevel = 100;
    public int CurrentHue;
    public int CurrentSaturation;
    public int ColorTemperature;
    public int ContactSwitchStatus;
    public int IllumMeasuredValue;
    public int OccupancyState;
    public int MotionSensorIntrusionIndication;
    public int BatteryPercentageRemaining;
    /**
     * A value of 0 here is what RoomDeviceAdapter treats as an HVAC device being off.
     */
    public int ThermostatSystemMode;
    public int ThermostatTemperatureDisplayMode;
    public int CurrentLiftPercentage;
    public int CurrentTiltPercentage;
    public int WindowCoveringType;
    public int ThermostatAwayMode;
    public int ThermostatBoostModeTime;
    public int ThermostatKeypadLockout;
    public int ExternalSwitchType;
    public int FrequencyForPWM;
    public int DimmingCurve;

    public float RelativeHumidity;
    public float TempMeasuredValue;
    public float ThermostatLocalTemperature;
    public float ThermostatOutdoorTemperature;
    public float ThermostatOccupiedHeatingSetpoint;
    public float ThermostatUnoccupiedHeatingSetpoint;
    public float ActivePower;
    public float CurrentSummationDelivered;
    public float BatteryVoltage;
    public float ThermostatAntiFreezingTemperature;

    /** For Gson, so field defaults hold for keys a reply does not carry. */
    private DeviceProperty() {
        // An instance built this way has an empty id until setDeviceId is called.
        this("");
    }

    public DeviceProperty(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public int getOnOff() { return OnOff; }
    public void setOnOff(int onOff) { OnOff = onOff; }
    public int getCurrentLevel() { return CurrentLevel; }
    public void setCurrentLevel(int currentLevel) { CurrentLevel = currentLevel; }
    public int getThermostatSystemMode() { return ThermostatSystemMode; }
    public void setThermostatSystemMode(int mode) { ThermostatSystemMode = mode; }
}
