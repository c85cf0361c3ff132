/*
 * Turns automation triggers and actions into a title and detail text pair and an icon resource for
 * display, and converts schedule times between the device's zone and GMT+00. Schedules are
 * space-separated cron-like fields: minute, hour, day, month and weekday. "*" is a wildcard, and
 * weekdays run from 1 for Monday to 7 for Sunday, following the order of the abbreviation list.
 * Device text and icons read the shared DeviceManager registry, and scene titles read
 * SceneManager; the object keeps no state of its own. The "WithoutTimezone" helpers go from local
 * time to GMT+00 strings, and the "WithTimezone" helpers go back from GMT+00 to local fields.
 */
package com.lorralix.meribee.utils

import android.content.Context
import com.lorralix.commonpart.utils.LogUtils
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.DeviceManager
import com.lorralix.meribee.bean.SceneManager
import com.lorralix.meribee.bean.mqttpub.Action
import com.lorralix.meribee.bean.mqttpub.Trigger
import com.lorralix.meribee.bean.mqttsub.Device
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

object SmartUtils {
    /**
     * Returns (title, detail). Both start empty and stay empty for any type, method, identifier or
     * value not matched below, so an unknown trigger yields blank text rather than an error. For
     * "device" triggers the title is the device name and the detail describes the event or
     * property condition. For "time" triggers the title names the repeat kind and the detail gives
     * the time and days.
     */
    fun getTriggerDetailText(context: Context, trigger: Trigger): Pair<String, String> {
        LogUtils.print("getTriggerDetailText ->$trigger")
        var title = ""
        var detail = ""
        when (trigger.type) {
            "device" -> {
                title = DeviceNameUtils.getDeviceName(trigger.deviceID, context)
                when (trigger.method) {
                    Trigger.Method.event -> {
                        when (trigger.event) {
                            "ShortPressEvent" -> {
                                // eventParams.id picks the button: ids 1 to 3 are fixed positions
                                // and id 4 depends on the device type. A null eventParams or id
                                // matches nothing and leaves the detail empty.
                                detail = when (trigger.eventParams?.id) {
                                    1 -> context.getString(R.string.top_left_pressed)
                                    2 -> context.getString(R.string.bottom_left_pressed)
                                    3 -> context.getString(R.string.bottom_right_pressed)
                                    // Id 4 reads as the lone button on a SWITCH_KEY_1 device and
                                    // as the top-right button on any other device, including one
                                    // that DeviceManager doesn't find.
                                    4 -> if (DeviceManager.getDevice(trigger.deviceID)?.config?.deviceType == Device.Config.SWITCH_KEY_1) context.getString(
                                        R.string.button_pressed
                                    ) else context.getString(R.string.top_right_pressed)
                                    else -> ""
                                }
                            }

                            "LongPressStartEvent" -> {
                                detail = when (trigger.eventParams?.id) {
                                    1 -> context.getString(R.string.top_left_hold)
                                    2 -> context.getString(R.string.bottom_left_hold)
                                    3 -> context.getString(R.string.bottom_right_hold)
                                    4 -> if (DeviceManager.getDevice(trigger.deviceID)?.config?.deviceType == Device.Config.SWITCH_KEY_1) context.getString(
                                        R.string.button_hold
                                    ) else context.getString(R.string.top_right_hold)

                                    else -> ""
                                }
                            }
                        }
                    }

                    Trigger.Method.property -> {
                        when (trigger.propIdentifier) {
                            "OnOff" -> {
                                // A null value leaves the detail empty; "0" reads as off, and any
                                // other string, not only "1", reads as on.
                                trigger.propValue?.let {
                                    detail = if (it == "0") {
                                        context.getString(R.string.turned_off)
                                    } else context.getString(R.string.turned_on)
                                }
                            }

                            "CurrentLevel" -> {
                                // Only the five listed compare modes produce text; any other mode,
                                // or a null one, leaves compareSign null and the detail empty. The
                                // same mapping repeats for each numeric property below. Example:
                                // compareMode ">=" with propValue "30" fills brightness_change
                                // with "≥" and 30.
                                val compareSign = when (trigger.compareMode) {
                                    ">" -> ">"
                                    ">=" -> "≥"
                                    "<" -> "<"
                                    "<=" -> "≤"
                                    "==" -> "="
                                    else -> null
                                }
                                // A null value becomes 0. A string that isn't a whole number makes
                                // toInt throw NumberFormatException, and this method doesn't catch
                                // it.
                                val propValue = trigger.propValue?.toInt() ?: 0
                                if (compareSign != null) {
                                    detail = context.getString(
                                        R.string.brightness_change,
                                        compareSign,
                                        propValue
                                    )
                                }
                            }

                            "ContactSwitchStatus" -> {
                                trigger.propValue?.let {
                                    detail = if (it == "0") {
                                        context.getString(R.string.turned_closed)
                                    } else context.getString(R.string.turned_open)
                                }
                            }

                            "OccupancyState" -> {
                                trigger.propValue?.let {
                                    detail = if (it == "0") {
                                        context.getString(R.string.turned_unoccupied)
                                    } else context.getString(R.string.turned_occupied)
                                }
                            }

                            "ThermostatSystemMode" -> {
                                // Only codes 0, 1, 4, 8 and 9 have text, and any other code gives
                                // an empty detail. A null value counts as 0, so it reads as off.
                                detail = when (trigger.propValue?.toInt() ?: 0) {
                                    0 -> context.getString(R.string.changed_to_off)
                                    1 -> context.getString(R.string.changed_to_auto)
                                    4 -> context.getString(R.string.changed_to_manual)
                                    8 -> context.getString(R.string.changed_to_dry)
                                    9 -> context.getString(R.string.changed_to_sleep)
                                    else -> ""
                                }
                            }

                            "ThermostatLocalTemperature" -> {
                                val compareSign = when (trigger.compareMode) {
                                    ">" -> ">"
                                    ">=" -> "≥"
                                    "<" -> "<"
                                    "<=" -> "≤"
                                    "==" -> "="
                                    else -> null
                                }
                                val propValue = trigger.propValue?.toInt() ?: 0
                                if (compareSign != null) {
                                    detail = context.getString(
                                        R.string.room_temperature_change,
                                        compareSign,
                                        propValue
                                    )
                                }
                            }

                            "ThermostatOutdoorTemperature" -> {
                                val compareSign = when (trigger.compareMode) {
                                    ">" -> ">"
                                    ">=" -> "≥"
                                    "<" -> "<"
                                    "<=" -> "≤"
                                    "==" -> "="
                                    else -> null
                                }
                                val propValue = trigger.propValue?.toInt() ?: 0
                                if (compareSign != null) {
                                    detail = context.getString(
                                        R.string.floor_temperature_change,
                                        compareSign,
                                        propValue
                                    )
                                }
                            }

                            "ThermostatAwayMode" -> {
                                // Only codes 1 and 2 have text; 0, null and any other code give an
                                // empty detail.
                                detail = when (trigger.propValue?.toInt() ?: 0) {
                                    1 -> context.getString(R.string.changed_to_away)
                                    2 -> context.getString(R.string.changed_to_forced)
                                    else -> ""
                                }
                            }

                            "IllumMeasuredValue" -> {
                                val compareSign = when (trigger.compareMode) {
                                    ">" -> ">"
                                    ">=" -> "≥"
                                    "<" -> "<"
                                    "<=" -> "≤"
                                    "==" -> "="
                                    else -> null
                                }
                                val propValue = trigger.propValue?.toInt() ?: 0
                                if (compareSign != null) {
                                    detail = context.getString(
                                        R.string.illuminance_change,
                                        compareSign,
                                        propValue
                                    )
                                }
                            }

                            "TempMeasuredValue" -> {
                                val compareSign = when (trigger.compareMode) {
                                    ">" -> ">"
                                    ">=" -> "≥"
                                    "<" -> "<"
                                    "<=" -> "≤"
                                    "==" -> "="
                                    else -> null
                                }
                                val propValue = trigger.propValue?.toInt() ?: 0
                                if (compareSign != null) {
                                    detail = context.getString(
                                        R.string.temperature_change,
                                        compareSign,
                                        propValue
                                    )
                                }
                            }

                            "RelativeHumidity" -> {
                                val compareSign = when (trigger.compareMode) {
                                    ">" -> ">"
                                    ">=" -> "≥"
                                    "<" -> "<"
                                    "<=" -> "≤"
                                    "==" -> "="
                                    else -> null
                                }
                                val propValue = trigger.propValue?.toInt() ?: 0
                                if (compareSign != null) {
                                    detail = context.getString(
                                        R.string.humidity_change,
                                        compareSign,
                                        propValue
                                    )
                                }
                            }

                            "MotionSensorIntrusionIndication" -> {
                                trigger.propValue?.let {
                                    detail = if (it == "0") {
                                        context.getString(R.string.turned_not_alarmed)
                                    } else context.getString(R.string.turned_alarmed)
                                }
                            }
                        }
                    }
                }
            }

            "time" -> {
                // trigger.time needs at least five space-separated fields in the order minute,
                // hour, day, month, weekday. Fewer fields throw on indexing, and a non-numeric
                // minute or hour throws on toInt. A null time leaves both strings empty.
                trigger.time?.let {
                    val timeStr = it.split(" ")
                    val min = timeStr[0].toInt()
                    val hour = timeStr[1].toInt()
                    val day = timeStr[2]
                    val month = timeStr[3]
                    val weekDay = timeStr[4]
                    // A wildcard in both day and month means a weekday schedule; any other
                    // combination is handled below as a date schedule.
                    if (day == "*" && month == "*") {
                        //weekly
                        title = context.getString(R.string.weekly)
                        // Known weekday sets get a single word, and "*" and all seven days both
                        // read as every day. The match is on the exact string, so "5,4,3,2,1"
                        // falls through to the per-day list.
                        val weekdays = if (weekDay == "1,2,3,4,5") {
                            context.getString(R.string.weekdays)
                        } else if (weekDay == "*")
                            context.getString(R.string.day)
                        else if (weekDay == "6,7")
                            context.getString(R.string.weekends)
                        else if (weekDay == "1,2,3,4,5,6,7")
                            context.getString(R.string.day)
                        else {
                            // Index w - 1 maps 1 to Monday through 7 to Sunday; a number outside 1
                            // to 7 throws IndexOutOfBoundsException.
                            val weekList = arrayListOf(
                                R.string.monday_abbr, R.string.tuesday_abbr,
                                R.string.wednesday_abbr, R.string.thursday_abbr,
                                R.string.friday_abbr, R.string.saturday_abbr,
                                R.string.sunday_abbr
                            )
                            var s = ""
                            val days = weekDay.split(",")
                            days.forEachIndexed { index, _ ->
                                val w = days[index].toInt()
                                // Every day is appended with a trailing ", ", so "1,3" builds the
                                // Monday and Wednesday abbreviations, each followed by the
                                // separator, before the trim below.
                                s += context.getString(weekList[w - 1]) + ", "
                            }
                            // Removes only the final separator, leaving the abbreviations joined
                            // by ", ".
                            if (s.endsWith(", ")) {
                                s = s.substring(0, s.length - 2)
                            }
                            s
                        }
                        // time_is receives hour before minute as format arguments. Example: "30 8
                        // * * 6,7" gives the weekly title and the detail time_is(8, 30) + every +
                        // " " + weekends + ".".
                        detail = context.getString(
                            R.string.time_is,
                            hour,
                            min
                        ) + context.getString(R.string.every) + " " + weekdays + "."
                    } else {
                        // Reaching here means day or month isn't "*", so day must parse as a
                        // number; a "*" day with a fixed month throws on toInt.
                        title = context.getString(R.string.daily)
                        val dayInt = day.toInt()
                        val monthArr: Array<String> =
                            context.getResources().getStringArray(R.array.month)
                        // Index 0 of the month array stands for the "*" month and indices 1 to 12
                        // for the months, so month 12 needs the array to hold 13 entries. This
                        // branch adds neither the every text nor a closing period.
                        detail = if (month == "*") {
                            (context.getString(
                                R.string.time_is,
                                hour,
                                min
                            )) + " " + monthArr[0] + " " + dayInt
                        } else {
                            // Example: "0 9 15 3 *" gives time_is(9, 0) + every + " " +
                            // monthArr[3] + " 15.".
                            context.getString(
                                R.string.time_is,
                                hour,
                                min
                            ) + context.getString(R.string.every) + " " + monthArr[month.toInt()] + " " + dayInt + "."
                        }
                    }
                }

            }
        }
        return Pair(title, detail)
    }

    /**
     * Returns a drawable resource id. A device missing from DeviceManager or lacking a productId
     * gets R.mipmap.unknown, and so does a time trigger with a null time.
     */
    fun getTriggerIcon(trigger: Trigger): Int {
        when (trigger.type) {
            "device" -> {
                var productId = ""
                // A null deviceID becomes "" both for this lookup and for the later getDevicePic
                // call.
                val deviceID = trigger.deviceID ?: ""
                val device = DeviceManager.getDevice(deviceID)
                device?.let {
                    productId = it.productId ?: ""
                }
                if (productId.isEmpty()) {
                    return R.mipmap.unknown
                }
                when (trigger.type) {
                    "device" -> {
                        when (trigger.method) {
                            Trigger.Method.event -> {

                            }

                            Trigger.Method.property -> {
                                // Only the sensor properties map to fixed sensor icons. Every
                                // other property, and every event trigger, falls through to the
                                // device's own picture below.
                                when (trigger.propIdentifier) {
                                    "OnOff" -> {}
                                    "CurrentLevel" -> {

                                    }

                                    "ContactSwitchStatus" -> {}
                                    "OccupancyState" -> {
                                        return R.mipmap.sensor_occupancy
                                    }

                                    "ThermostatSystemMode" -> {

                                    }

                                    "ThermostatLocalTemperature" -> {

                                    }

                                    "ThermostatOutdoorTemperature" -> {

                                    }

                                    "ThermostatAwayMode" -> {

                                    }

                                    "IllumMeasuredValue" -> {
                                        return R.mipmap.sensor_illumination
                                    }

                                    "TempMeasuredValue" -> {
                                        return R.mipmap.sensor_temperature
                                    }

                                    "RelativeHumidity" -> {
                                        return R.mipmap.sensor_humidity
                                    }

                                    "MotionSensorIntrusionIndication" -> {
                                        return R.mipmap.sensor_motion
                                    }
                                }
                            }
                        }
                    }

                    "time" -> {

                    }
                }
                // Reached only when the device exists and has a non-empty productId, because an
                // absent device leaves productId empty and returns early above.
                val picId = DeviceTypeUtils.getDevicePic(
                    DeviceManager.getDevice(deviceID),
                    true
                )
                return picId
            }

            "time" -> {
                // The weekly or daily choice uses the same day and month test as
                // getTriggerDetailText, so the icon agrees with the title. The string still needs
                // five fields and a numeric minute and hour, or indexing and toInt throw.
                trigger.time?.let {
                    val timeStr = it.split(" ")
                    val min = timeStr[0].toInt()
                    val hour = timeStr[1].toInt()
                    val day = timeStr[2]
                    val month = timeStr[3]
                    val weekDay = timeStr[4]
                    return if (day == "*" && month == "*") {
                        //weekly
                        R.mipmap.weekly
                    } else {
                        //daily
                        R.mipmap.daily
                    }
                }
            }
        }
        // Reached for unknown trigger types and for time triggers without a time.
        return R.mipmap.unknown
    }

    /**
     * Returns (title, detail), where detail is never assigned and so is always empty. Unknown
     * action types give two empty strings.
     */
    fun getActionDetailText(context: Context, action: Action): Pair<String, String> {
        var title = ""
        var detail = ""
        when (action.type) {
            "device" -> {
                // The title is the raw device id, not a looked-up name, and it is "" when the id
                // is null.
                title = action.deviceID ?: ""
                when (action.serviceIdentifier) {
                    "OnOffClusterOn" -> {

                    }

                    "OnOffClusterOff" -> {

                    }

                    "OnOffClusterToggle" -> {

                    }

                    "ControlClusterMoveToHueAndSaturation" -> {

                    }

                    "ControlClusterMoveToColorTemperature" -> {

                    }

                    "LevelControlClusterMoveToLevelWithOnOff" -> {

                    }
                }
            }

            "scenes" -> {
                title = action.sceneIdentifier ?: ""
                // The scene identifier stays as the title when the scene isn't found or has no
                // name.
                SceneManager.getScene(title)?.let {
                    it.scenesName?.let { title = it }
                }
            }
        }
        return Pair(title, detail)
    }

    /**
     * Converts a local day-of-month schedule into a GMT+00 string "min hour day month *". Month is
     * 1-based on input and becomes Calendar's 0-based month. Month 0 means every month and is
     * returned as "*".
     */
    fun getDailyTimeWithoutTimezone(min: Int, hour: Int, day: Int, month: Int): String {
        /*
            min: minute
            hour: hour
            day: day
            month :month
         */
        val c = Calendar.getInstance()
        // The current year is used and the default Calendar is lenient, so an impossible date
        // rolls forward; February 29 in a non-leap year becomes March 1.
        val currentYear = c[Calendar.YEAR]
        // The inputs are read in the device's default zone and formatted in GMT+00, which turns
        // local time into UTC. The day and month can shift with the hour. For example, in a GMT+08
        // device, 07:00 on March 1 becomes 23:00 on Feb 28, giving "0 23 28 2 *". Every month (0)
        // is worked out in July, which has a day 31.
        c.set(
            currentYear,
            if (month == 0) 6 else month - 1,
            day,
            hour,
            min
        )
        // Only minutes and hours are read back, so the seconds and milliseconds left over from
        // getInstance don't change the result.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("GMT+00")
        val timeStr = sdf.format(c.time)
        val timeStrings = timeStr.split(" ")
        val dateStringArr = timeStrings[0].split("-")
        val timeStringArr = timeStrings[1].split(":")
        // The day and month come from the GMT+00 text, so a time that crosses midnight carries the
        // new date; the year field is not read.
        val mDay = dateStringArr[2].toInt()
        val mMonth = dateStringArr[1].toInt()
        val timeMin = timeStringArr[1].toInt()
        val timeHour = timeStringArr[0].toInt()
        // With month 0 the July date serves only the zone shift, so the month is written back as
        // "*". The day keeps any shift: July 1 at 02:00 in GMT+08 gives day 30.
        val m = if (month == 0) "*" else mMonth
        // Its day field is a number, which makes getTriggerDetailText and getTriggerIcon treat the
        // result as a date schedule rather than a weekly one.
        return "$timeMin $timeHour $mDay $m *"
    }

    /**
     * Takes GMT+00 fields and returns local "min hour day month", four fields with no weekday,
     * reversing getDailyTimeWithoutTimezone. Month 0 is kept as 0 rather than "*".
     */
    fun getDailyTimeWithTimezone(min: Int, hour: Int, day: Int, month: Int): String {
        /*
            min: minute
            hour: hour
            day: day
            month :month
         */
        val c = Calendar.getInstance()
        // The calendar is switched to GMT+00 before set(), so the inputs are read as UTC. The
        // formatter then renders them in the device's zone, the zone the times were saved from.
        // For example, in a GMT+08 device, 01:30 on March 1 gives "30 9 1 3".
        c.setTimeZone(TimeZone.getTimeZone("GMT+00"))
        // Month 0 again borrows July so that day 31 stays valid, and the year is the current year
        // read in GMT+00.
        val currentYear = c[Calendar.YEAR]
        c.set(
            currentYear,
            if (month == 0) 6 else month - 1,
            day,
            hour,
            min
        )
        // TimeZone.getDefault is read on each call, so a zone change on the device applies to the
        // next conversion.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdf.timeZone = TimeZone.getDefault()
        val timeStr = sdf.format(c.time)
        val timeStrings = timeStr.split(" ")
        val dateStringArr = timeStrings[0].split("-")
        val timeStringArr = timeStrings[1].split(":")
        val mDay = dateStringArr[2].toInt()
        val mMonth = dateStringArr[1].toInt()
        val timeMin = timeStringArr[1].toInt()
        val timeHour = timeStringArr[0].toInt()
        // Month 0 passes through as 0, while the day still carries any shift from the zone.
        val m = if (month == 0) 0 else mMonth
        return "$timeMin $timeHour $mDay $m"
    }

    /**
     * Converts a local weekly schedule into "min hour * * days" in GMT+00. weeklyString is "*" or
     * comma-separated weekday numbers from 1 to 7.
     */
    fun getWeeklyTimeWithoutTimezone(min: Int, hour: Int, weeklyString: String): String {
        /*
            min: minute
            hour: hour
         */
        val c = Calendar.getInstance()
        val currentYear = c[Calendar.YEAR]
        // Today's date is used so the conversion applies today's offset for the zone. When the
        // UTC time lands on the day before or after, every weekday moves with it, so Monday 07:00
        // in GMT+08 becomes Sunday 23:00 ("0 23 * * 7"); "*" stays.
        val currentMonth = c[Calendar.MONTH]
        val currentDate = c[Calendar.DATE]
        c.set(
            currentYear,
            currentMonth,
            currentDate,
            hour,
            min
        )
        // Unlike the daily helpers, the date itself isn't read back; only the hour, the minute and
        // the weekday shift are used.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("GMT+00")
        val timeStr = sdf.format(c.time)
        val timeStrings = timeStr.split(" ")
        val timeStringArr = timeStrings[1].split(":")
        val timeMin = timeStringArr[1].toInt()
        val timeHour = timeStringArr[0].toInt()
        // Reads the same instant in a GMT+00 calendar to get the UTC weekday, while c reports the
        // local weekday.
        val utcDay = Calendar.getInstance(TimeZone.getTimeZone("GMT+00")).apply { time = c.time }[Calendar.DAY_OF_WEEK]
        // Calendar counts Sunday as 1 while the schedule counts Monday as 1, but only the
        // difference is used, so the numbering cancels out. The shift is 0, 1 when UTC is a day
        // later, or 6 when it is a day earlier; adding 7 keeps the remainder non-negative.
        val shift = (utcDay - c[Calendar.DAY_OF_WEEK] + 7) % 7
        // Each day rotates by the shift, wrapping within 1 to 7, and the list is re-sorted
        // numerically. Example: "1,7" with shift 6 gives 7 and 6, returned as "6,7", and "5,6"
        // with shift 1 gives "6,7". A non-numeric entry throws on toInt.
        val weekly = if (weeklyString == "*") weeklyString
            else weeklyString.split(",").map { (it.toInt() - 1 + shift) % 7 + 1 }.sorted().joinToString(",")
        // The result keeps a wildcard day and month, which is the weekly form that
        // getTriggerDetailText and getTriggerIcon test for.
        return "$timeMin $timeHour * * $weekly"
    }

    /**
     * Converts a GMT+00 hour and minute to local time and returns them as (hour, minute), the
     * reverse of the parameter order. No day or weekday shift is reported, so a time that crosses
     * midnight comes back without its day change.
     */
    fun getWeeklyTimeWithTimezone(min: Int, hour: Int): Pair<Int, Int> {
        /*
            min: minute
            hour: hour
         */
        val c = Calendar.getInstance()
        // The inputs are read as UTC and rendered in the device's zone. For example, in a GMT+08
        // device, 23:00 becomes (7, 0).
        c.setTimeZone(TimeZone.getTimeZone("GMT+00"))
        // Today's UTC date sets the offset, so the conversion uses the zone's offset on the
        // current date, which differs across daylight-saving changes.
        val currentYear = c[Calendar.YEAR]
        val currentMonth = c[Calendar.MONTH]
        val currentDate = c[Calendar.DATE]
        c.set(
            currentYear,
            currentMonth,
            currentDate,
            hour,
            min
        )
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdf.timeZone = TimeZone.getDefault()
        val timeStr = sdf.format(c.time)
        val timeStrings = timeStr.split(" ")
        val timeStringArr = timeStrings[1].split(":")
        val timeMin = timeStringArr[1].toInt()
        val timeHour = timeStringArr[0].toInt()
        return Pair(timeHour, timeMin)
    }
}
