/*
 * Turns panel data, event records, device states, errors, dates and hardware values into display
 * strings, mostly by picking an Android string resource and filling its placeholders. Event and
 * state titles get their names from private helpers. These find groups, zones and people on the
 * Panel by number and fall back to a generic label plus that number. The date helpers share one
 * calendar field: formatDateLabel and formatEventTime set it first, and isYesterday and isSameWeek
 * then compare it with the current time. The remaining methods are stateless lookups or format
 * calls.
 */
package org.dorbezo.ismc.presentation

import android.content.Context
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.DateUtils
import app.codec.ByteUtils
import app.panel.Device
import app.panel.DeviceStatus.DeviceType
import app.panel.Group
import app.panel.Panel
import app.panel.ParsedRecord
import app.panel.Zone
import app.panel.Zone.ZoneType
import net.valvodex.client.CommunicationException
import net.valvodex.client.ErrorCode
import net.valvodex.client.ServerFault
import org.dorbezo.ismc.R
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

object PanelTextFormatter {
    /**
     * One calendar shared by every caller of this object. It holds the date last passed to
     * formatDateLabel or formatEventTime, and isYesterday and isSameWeek read it, so those two
     * helpers answer for the right date only right after one of those methods has set it.
     */
    private val calendar = GregorianCalendar()

    /**
     * Builds up to two lines: the event time when there is one, then the person. An Undefined
     * action returns an empty string before any other field is read. For a time from yesterday and
     * an unnamed person with index 3, the result is the yesterday label plus the time, a newline,
     * then the person label followed by 3.
     */
    fun actionDescription(context: Context, action: Group.PersonEvent): String {
        if (action.action == Group.Action.Undefined) return ""
        val builder = StringBuilder()
        if (action.time != null) {
            // formatEventTime overwrites the shared calendar as a side effect of producing this
            // text.
            builder.append(formatEventTime(context, action.time)).append('\n')
        }
        // A null or empty personName falls back to the person label followed by personIndex.
        builder.append(
            if (!TextUtils.isEmpty(action.personName)) action.personName
            else "${context.resources.getString(R.string.title_panel_source_person)} ${action.personIndex}"
        )
        return builder.toString()
    }

    /**
     * Picks a message by exception class, checked in this order: CommunicationException gets the
     * no-connection text, ServerFault gets a text chosen by its error code, any other exception
     * gets its own localized message, and a null exception gets the internal-error text.
     */
    fun errorMessage(context: Context, exception: Exception?): String {
        if (exception is CommunicationException) {
            return context.resources.getString(R.string.error_no_internet_connection)
        }
        if (exception is ServerFault) {
            // A ServerFault without a code, or with a code not listed below, shows its own
            // localized message.
            val code = exception.errorCode
            return if (code != null) {
                when (code) {
                    ErrorCode.UNKNOWN -> context.resources.getString(R.string.error_internal)
                    ErrorCode.NO_CONNECTION -> context.resources.getString(R.string.error_server_unavailable)
                    ErrorCode.SERVICE_NOT_READY -> context.resources.getString(R.string.error_service_not_ready)
                    ErrorCode.SERVICE_BLOCKED -> context.resources.getString(R.string.error_service_blocked)
                    ErrorCode.UNIMPLEMENTED -> context.resources.getString(R.string.error_not_implemented)
                    ErrorCode.AUTHENTICATION_FAILED -> context.resources.getString(R.string.error_invalid_user_login_or_password)
                    ErrorCode.ACCESS_DENIED -> context.resources.getString(R.string.error_access_denied)
                    ErrorCode.USER_NOT_CREATED -> context.resources.getString(R.string.error_cannot_create_user_login)
                    ErrorCode.USER_BLOCKED -> context.resources.getString(R.string.error_user_has_been_blocked)
                    ErrorCode.INVALID_PARAMETERS -> context.resources.getString(R.string.error_invalid_parameters)
                    ErrorCode.AUTHENTICATION_REQUIRED -> context.resources.getString(R.string.error_authentication_required)
                    // Several codes share one message. Both request codes map to the
                    // request-failed text, and the three session codes on the next branch map to a
                    // single re-authentication text.
                    ErrorCode.REQUEST_FAILED, ErrorCode.REQUEST_EXPIRED -> context.resources.getString(R.string.error_request_failed)
                    ErrorCode.SESSION_EXPIRED, ErrorCode.SESSION_INCONSISTENT_STATE, ErrorCode.SESSION_REFRESH_REQUIRED -> context.resources.getString(R.string.error_authentication_repeat_required)
                    else -> exception.localizedMessage
                }
            } else {
                exception.localizedMessage
            }
        }
        if (exception != null) {
            // A null localized message becomes an empty string, so callers get no null on this
            // path.
            return exception.localizedMessage ?: ""
        }
        // Reached only when exception is null, because every non-null exception returned above.
        return context.resources.getString(R.string.error_internal)
    }

    /**
     * Maps the record's numeric code to a title template and fills it with names. Each code uses
     * one argument shape: group and zone, group and user, group only, panel only, or panel and
     * zone. zoneOrUserNumber is read as a zone for some codes and as a user for others, and only
     * the matched branch decides which. Any code not listed gets the unknown-event template with
     * the raw code, so a new code still shows a title.
     */
    fun eventTitle(context: Context, panel: Panel, event: ParsedRecord): String {
        val code = event.code
        val groupIndex = event.groupNumber
        val zoneOrUserIndex = event.zoneOrUserNumber
        return when (code) {
            // For example, a record with code 1130, group 2 and zone 5 gives the burglary template
            // filled with group 2's name and zone 5's name. When the panel has no names for them,
            // it uses the group and zone labels plus the numbers.
            1100 -> context.getString(R.string.title_medical_arm, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1110 -> context.getString(R.string.title_event_fire, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1120 -> context.getString(R.string.title_event_panic_alarm, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1122 -> context.getString(R.string.title_event_silent_alarm, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1130 -> context.getString(R.string.title_event_burglary, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1131 -> context.getString(R.string.title_event_perimeter_violation, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1132 -> context.getString(R.string.title_event_interior_violation, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1133 -> context.getString(R.string.title_event_violation_safe_zone, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1134 -> context.getString(R.string.title_event_alarm_access_point, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            // Some codes in this range pass only the group, so the record's zoneOrUserIndex is
            // ignored for them.
            1137 -> context.getString(R.string.title_event_device_tamper_violation, groupName(context, panel, groupIndex))
            1138 -> context.getString(R.string.title_event_near_alarm, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1139 -> context.getString(R.string.title_event_verified_alarm, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1150 -> context.getString(R.string.title_event_violation_non_burglary_zone, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1151 -> context.getString(R.string.title_event_gas_leakage, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1152 -> context.getString(R.string.title_event_refrigeration_alarm, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1154 -> context.getString(R.string.title_event_water_leakage_alarm, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1158 -> context.getString(R.string.title_event_high_temperature_alarm, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1205 -> context.getString(R.string.title_event_pump_activated, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            // Panel-wide codes pass only panelName, so the record's group and zone numbers do not
            // appear in the title.
            1300 -> context.getString(R.string.title_event_system_trouble, panelName(context, panel))
            1301 -> context.getString(R.string.title_event_power_trouble, panelName(context, panel))
            1302 -> context.getString(R.string.title_event_battery_low, panelName(context, panel))
            1305 -> context.getString(R.string.title_event_reset, panelName(context, panel))
            1308 -> context.getString(R.string.title_event_shutdown, panelName(context, panel))
            1311 -> context.getString(R.string.title_event_battery_trouble, panelName(context, panel))
            1313 -> context.getString(R.string.title_event_reset_by_engineer, panelName(context, panel))
            1321 -> context.getString(R.string.title_event_bell_trouble, panelName(context, panel))
            1330 -> context.getString(R.string.title_event_peripheral_trouble, panelName(context, panel))
            1333 -> context.getString(R.string.title_event_expansion_module_failure, panelName(context, panel))
            1337 -> context.getString(R.string.title_event_expansion_module_ac_loss, panelName(context, panel))
            1338 -> context.getString(R.string.title_event_expansion_module_battery_low, panelName(context, panel))
            1339 -> context.getString(R.string.title_event_expansion_module_reset, panelName(context, panel))
            1341 -> context.getString(R.string.title_event_expansion_module_tamper_violation, panelName(context, panel))
            1344 -> context.getString(R.string.title_event_rf_receiver_jam_detect, panelName(context, panel))
            1350 -> context.getString(R.string.title_event_communication_trouble, panelName(context, panel))
            1354 -> context.getString(R.string.title_event_fail_to_communicate, panelName(context, panel))
            1356 -> context.getString(R.string.title_event_expansion_module_trouble, panelName(context, panel))
            // These sensor codes pass the panel name in place of a group name, together with the
            // zone found by zoneOrUserIndex.
            1373 -> context.getString(R.string.title_event_fire_zone_trouble, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            1380 -> context.getString(R.string.title_event_sensor_trouble, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            1383 -> context.getString(R.string.title_event_sensor_tamper_violation, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            1384 -> context.getString(R.string.title_event_sensor_battery_low, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            // Three codes share the disarm template, each filled with the group and the user
            // looked up by number.
            1400 -> context.getString(R.string.title_event_disarm, groupName(context, panel, groupIndex), userName(context, panel, zoneOrUserIndex))
            1401 -> context.getString(R.string.title_event_disarm, groupName(context, panel, groupIndex), userName(context, panel, zoneOrUserIndex))
            1402 -> context.getString(R.string.title_event_disarm, groupName(context, panel, groupIndex), userName(context, panel, zoneOrUserIndex))
            1403 -> context.getString(R.string.title_event_automatic_disarm, groupName(context, panel, groupIndex))
            1406 -> context.getString(R.string.title_event_arm_cancelled, groupName(context, panel, groupIndex))
            1407 -> context.getString(R.string.title_event_remote_disarm, groupName(context, panel, groupIndex))
            1408 -> context.getString(R.string.title_event_quick_arm, groupName(context, panel, groupIndex), userName(context, panel, zoneOrUserIndex))
            1453 -> context.getString(R.string.title_event_disarm_failed, groupName(context, panel, groupIndex), userName(context, panel, zoneOrUserIndex))
            1454 -> context.getString(R.string.title_event_unsuccessful_arm, groupName(context, panel, groupIndex), userName(context, panel, zoneOrUserIndex))
            1455 -> context.getString(R.string.title_event_automatic_arm_failed, groupName(context, panel, groupIndex))
            1459 -> context.getString(R.string.title_event_recent_arm, groupName(context, panel, groupIndex))
            1461 -> context.getString(R.string.title_event_wrong_code_entered, groupName(context, panel, groupIndex))
            1462 -> context.getString(R.string.title_event_legal_code_entered, groupName(context, panel, groupIndex), userName(context, panel, zoneOrUserIndex))
            1463 -> context.getString(R.string.title_event_rearm_after_alarm, groupName(context, panel, groupIndex))
            1570 -> context.getString(R.string.title_event_bypass, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1571 -> context.getString(R.string.title_event_bypass_fire_zone, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1572 -> context.getString(R.string.title_event_bypass_safe_zone, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1573 -> context.getString(R.string.title_event_bypass_burglary_zone, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            1621 -> context.getString(R.string.title_event_log_reset, panelName(context, panel))
            1624 -> context.getString(R.string.title_event_log_overflow, panelName(context, panel))
            1625 -> context.getString(R.string.title_event_time_date_reset, panelName(context, panel))
            1626 -> context.getString(R.string.title_event_time_date_inaccurate, panelName(context, panel))
            1627 -> context.getString(R.string.title_event_program_mode_entry, panelName(context, panel))
            1628 -> context.getString(R.string.title_event_program_mode_exit, panelName(context, panel))
            1660 -> context.getString(R.string.title_event_firmware_download_success, panelName(context, panel))
            1661 -> context.getString(R.string.title_event_firmware_upgrade_success, panelName(context, panel))
            1662 -> context.getString(R.string.title_event_firmware_upgrade_error, panelName(context, panel))
            3100 -> context.getString(R.string.title_medical_zone_restore, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3110 -> context.getString(R.string.title_event_fire_restore, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3120 -> context.getString(R.string.title_event_panic_alarm_cancel, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3122 -> context.getString(R.string.title_event_silent_alarm_cancel, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3130 -> context.getString(R.string.title_event_burglary_restore, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3132 -> context.getString(R.string.title_event_interior_zone_restore, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3133 -> context.getString(R.string.title_event_restore_safe_zone, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3134 -> context.getString(R.string.title_event_restore_access_point, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3137 -> context.getString(R.string.title_event_device_tamper_restore, groupName(context, panel, groupIndex))
            3150 -> context.getString(R.string.title_event_restore_non_burglary_zone, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3151 -> context.getString(R.string.title_event_gas_zone_restore, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3152 -> context.getString(R.string.title_event_refrigeration_zone_restore, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3154 -> context.getString(R.string.title_event_water_leakage_zone_restore, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3158 -> context.getString(R.string.title_event_high_temperature_zone_restore, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3205 -> context.getString(R.string.title_event_pump_deactivated, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3300 -> context.getString(R.string.title_event_system_restore, panelName(context, panel))
            3301 -> context.getString(R.string.title_event_power_restore, panelName(context, panel))
            3302 -> context.getString(R.string.title_event_battery_high, panelName(context, panel))
            3311 -> context.getString(R.string.title_event_battery_restore, panelName(context, panel))
            3321 -> context.getString(R.string.title_event_bell_restore, panelName(context, panel))
            3330 -> context.getString(R.string.title_event_peripheral_restore, panelName(context, panel))
            3333 -> context.getString(R.string.title_event_expansion_module_failure_restore, panelName(context, panel))
            3337 -> context.getString(R.string.title_event_expansion_module_ac_restore, panelName(context, panel))
            3338 -> context.getString(R.string.title_event_expansion_module_battery_high, panelName(context, panel))
            3341 -> context.getString(R.string.title_event_expansion_module_tamper_restore, panelName(context, panel))
            3344 -> context.getString(R.string.title_event_rf_receiver_jam_restore, panelName(context, panel))
            3350 -> context.getString(R.string.title_event_communication_restore, panelName(context, panel))
            3356 -> context.getString(R.string.title_event_expansion_module_restore, panelName(context, panel))
            3373 -> context.getString(R.string.title_event_fire_zone_trouble_restore, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            3380 -> context.getString(R.string.title_event_sensor_restore, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            3383 -> context.getString(R.string.title_event_sensor_tamper_restore, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            3384 -> context.getString(R.string.title_event_sensor_battery_high, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            // These three codes share the arm template, the same way 1400 to 1402 share the disarm
            // one.
            3400 -> context.getString(R.string.title_event_arm, groupName(context, panel, groupIndex), userName(context, panel, zoneOrUserIndex))
            3401 -> context.getString(R.string.title_event_arm, groupName(context, panel, groupIndex), userName(context, panel, zoneOrUserIndex))
            3402 -> context.getString(R.string.title_event_arm, groupName(context, panel, groupIndex), userName(context, panel, zoneOrUserIndex))
            3403 -> context.getString(R.string.title_event_automatic_arm, groupName(context, panel, groupIndex))
            3407 -> context.getString(R.string.title_event_remote_arm, groupName(context, panel, groupIndex))
            3441 -> context.getString(R.string.title_event_arm_stay, groupName(context, panel, groupIndex), userName(context, panel, zoneOrUserIndex))
            3570 -> context.getString(R.string.title_event_bypass_cancel, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3571 -> context.getString(R.string.title_event_bypass_cancel_fire_zone, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3572 -> context.getString(R.string.title_event_bypass_cancel_safe_zone, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3573 -> context.getString(R.string.title_event_bypass_cancel_burglary_zone, groupName(context, panel, groupIndex), zoneName(context, panel, zoneOrUserIndex))
            3626 -> context.getString(R.string.title_event_time_date_setup, panelName(context, panel))
            // The keypad and repeater codes pass the panel name and the name for zoneOrUserIndex,
            // while the GSM and Ethernet codes pass the panel name alone.
            11301 -> context.getString(R.string.title_event_keypad_connection_trouble, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            11302 -> context.getString(R.string.title_event_keypad_tamper_violation, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            11303 -> context.getString(R.string.title_event_keypad_battery_trouble, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            11304 -> context.getString(R.string.title_event_repeater_connection_trouble, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            11305 -> context.getString(R.string.title_event_repeater_tamper_violation, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            11306 -> context.getString(R.string.title_event_repeater_battery_trouble, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            11307 -> context.getString(R.string.title_event_repeater_power_trouble, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            11308 -> context.getString(R.string.title_event_gsm_communication_trouble, panelName(context, panel))
            11309 -> context.getString(R.string.title_event_ethernet_communication_trouble, panelName(context, panel))
            13301 -> context.getString(R.string.title_event_keypad_connection_restore, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            13302 -> context.getString(R.string.title_event_keypad_tamper_restore, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            13303 -> context.getString(R.string.title_event_keypad_battery_restore, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            13304 -> context.getString(R.string.title_event_repeater_connection_restore, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            13305 -> context.getString(R.string.title_event_repeater_tamper_restore, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            13306 -> context.getString(R.string.title_event_repeater_battery_restore, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            13307 -> context.getString(R.string.title_event_repeater_power_restore, panelName(context, panel), zoneName(context, panel, zoneOrUserIndex))
            13308 -> context.getString(R.string.title_event_gsm_communication_restore, panelName(context, panel))
            13309 -> context.getString(R.string.title_event_ethernet_communication_restore, panelName(context, panel))
            else -> context.getString(R.string.title_event_unknown, code)
        }
    }

    /**
     * Returns the today label, the yesterday label, or the day, full month name and four-digit
     * year. It first stores the date in the shared calendar, which isYesterday then reads. Without
     * that step, isYesterday would compare against whatever date was stored before.
     */
    fun formatDateLabel(context: Context, date: Date): String {
        calendar.time = date
        // DateUtils.isToday compares the stored instant with the current day in the device's time
        // zone.
        if (DateUtils.isToday(calendar.timeInMillis)) {
            return context.resources.getString(R.string.title_today)
        }
        return if (isYesterday()) {
            context.resources.getString(R.string.title_yesterday)
        } else {
            // DateFormat.format returns a CharSequence, which is cast to String here.
            DateFormat.format("d MMMM yyyy", calendar) as String
        }
    }

    /**
     * A balance above 300 shows a fixed text instead of a number. Other values, debts included,
     * keep two decimals, so 12.5 becomes "12.50 ₴". String.format uses the default locale, so
     * the decimal separator can be a comma.
     */
    fun formatGsmBalance(context: Context, balance: Float): String {
        return if (balance > 300) {
            context.resources.getString(R.string.panel_gsm_balance_good)
        } else {
            String.format("%.2f ₴", balance)
        }
    }

    /**
     * Keeps only the low 16 bits and prints them as four uppercase hex digits with leading zeros:
     * 10 gives "000A", 0x12345 gives "2345", and -1 gives "FFFF".
     */
    fun formatHexShort(value: Int): String {
        return String.format("%04X", value and 0xFFFF)
    }

    /**
     * Prints six values read from the long with ByteUtils.byteAt, from index 5 down to index 0.
     * Each passes through ByteUtils.toUnsigned and is printed as at least two uppercase hex
     * digits, separated by colons.
     */
    fun formatMacAddress(mac: Long): String {
        return String.format(
            "%02X:%02X:%02X:%02X:%02X:%02X",
            ByteUtils.toUnsigned(ByteUtils.byteAt(mac, 5)),
            ByteUtils.toUnsigned(ByteUtils.byteAt(mac, 4)),
            ByteUtils.toUnsigned(ByteUtils.byteAt(mac, 3)),
            ByteUtils.toUnsigned(ByteUtils.byteAt(mac, 2)),
            ByteUtils.toUnsigned(ByteUtils.byteAt(mac, 1)),
            ByteUtils.toUnsigned(ByteUtils.byteAt(mac, 0))
        )
    }

    /**
     * The fixed pattern gives a 24-hour time whatever the device's 12/24-hour setting is.
     */
    fun formatTime(time: Date): String {
        return DateFormat.format("kk:mm", time) as String
    }

    /**
     * A single E gives the abbreviated weekday name in the default locale.
     */
    fun formatWeekday(date: Date): String {
        return DateFormat.format("E", date) as String
    }

    /**
     * Unknown panel types use the same image as type 144. Type 148 has its own name in
     * panelTypeName but no branch here, so it also gets that image.
     */
    fun panelImageResource(settings: Panel.Info): Int {
        return when (settings.panelType) {
            85 -> R.drawable.maks2708
            144 -> R.drawable.maks3718
            267, 147 -> R.drawable.maks4064
            else -> R.drawable.maks3718
        }
    }

    /**
     * Returns a name for known panelType values and the unknown-type text otherwise. Unlike
     * panelImageResource, types 267 and 147 get separate names here.
     */
    fun panelTypeName(context: Context, settings: Panel.Info): String {
        return context.resources.getString(
            when (settings.panelType) {
                85 -> R.string.title_panel_type_m2708
                267 -> R.string.title_panel_type_m4
                147 -> R.string.title_panel_type_m4064r
                144 -> R.string.title_panel_type_m3718r
                148 -> R.string.title_panel_type_m3718r2
                else -> R.string.title_panel_type_unknown
            }
        )
    }

    /**
     * The order of the checks sets priority. The flag-8 branch comes before everything, a Zone
     * with flag 4 comes before the general flag-4 text, and the zone check with 64 comes before
     * the zone check with 16. So a device whose flags include both 8 and 4 gets the trouble title,
     * not the alarm title. Every branch fills its template with the name from stateSourceName.
     */
    fun stateTitle(context: Context, state: Device): String {
        val source = stateSourceName(context, state)
        // Inside the flag-8 branch the text is chosen by type, and for Tamper and Battery also by
        // modelType.
        if (state.hasAnyFlag(8)) {
            return when (state.type) {
                DeviceType.Zone -> context.resources.getString(R.string.error_zone, source)
                DeviceType.SrdLink -> context.resources.getString(R.string.error_communication, source)
                DeviceType.Power -> context.resources.getString(R.string.error_power, source)
                DeviceType.Tamper -> when (state.modelType) {
                    DeviceType.Sensor -> context.resources.getString(R.string.error_intrusion_detected_sensor, source)
                    DeviceType.Repeater -> context.resources.getString(R.string.error_intrusion_detected, source)
                    DeviceType.Panel -> context.resources.getString(R.string.error_intrusion_detected_panel, source)
                    else -> context.resources.getString(R.string.error_intrusion_detected, source)
                }
                DeviceType.Battery -> when (state.modelType) {
                    // Panel and repeater batteries get a battery-trouble text, and any other model
                    // gets the replace-battery text.
                    DeviceType.Panel, DeviceType.Repeater -> context.resources.getString(R.string.text_state_battery_trouble, source)
                    else -> context.resources.getString(R.string.text_state_replace_the_battery, source)
                }
                else -> context.resources.getString(R.string.error_unknown_trouble, source)
            }
        }
        if (state.matchesTypeAndFlags(DeviceType.Zone, 4)) {
            // The cast expects the device matched here to be a Zone instance. Any other class
            // would throw ClassCastException.
            return context.resources.getString(R.string.text_state_alarm_specific, source, alarmStateTitle(context, state as Zone))
        }
        if (state.hasAnyFlag(4)) {
            return context.resources.getString(R.string.text_state_alarm, source)
        }
        if (state.matchesTypeAndFlags(DeviceType.Zone, 64)) {
            return context.resources.getString(R.string.text_state_bypassed, source)
        }
        if (state.matchesTypeAndFlags(DeviceType.Zone, 16)) {
            return context.resources.getString(R.string.text_state_violation, source)
        }
        // The Person check with 64 runs only after all the zone checks, so it is reached only by
        // devices those checks did not return for.
        if (state.matchesTypeAndFlags(DeviceType.Person, 64)) {
            return context.resources.getString(R.string.text_state_person_default_code_used, source)
        }
        // Devices that matched no earlier branch but have flag 16 land here, with the text chosen
        // by type and for batteries by modelType.
        if (state.hasAnyFlag(16)) {
            return when (state.type) {
                DeviceType.Battery -> when (state.modelType) {
                    DeviceType.Panel, DeviceType.Repeater -> context.resources.getString(R.string.text_state_battery_warning, source)
                    else -> context.resources.getString(R.string.text_state_replace_the_battery, source)
                }
                DeviceType.Power -> context.resources.getString(R.string.error_power, source)
                else -> context.resources.getString(R.string.text_state_unknown, state.type.toString(), state.value)
            }
        }
        // With none of the checked flags, the unknown-state text shows the type's name and the raw
        // value.
        return context.resources.getString(R.string.text_state_unknown, state.type.toString(), state.value)
    }

    /**
     * Picks the alarm kind from the zone's configured type, and types not listed get the general
     * alarm text. Only stateTitle calls it, for a Zone in the flag-4 case.
     */
    private fun alarmStateTitle(context: Context, zone: Zone): String {
        return when (zone.settings.zoneType) {
            ZoneType.Fire24 -> context.resources.getString(R.string.top_title_panel_state_fire)
            ZoneType.Panic24Silent -> context.resources.getString(R.string.top_title_panel_state_alarm_silent)
            ZoneType.WaterLeakage24 -> context.resources.getString(R.string.top_title_panel_state_flood)
            ZoneType.Gas24 -> context.resources.getString(R.string.top_title_panel_state_alarm_gas)
            ZoneType.HourSafe24 -> context.resources.getString(R.string.top_title_panel_state_alarm_24x)
            ZoneType.Refrigeration24 -> context.resources.getString(R.string.top_title_panel_state_alarm_refrigeration)
            ZoneType.HighTemperature24 -> context.resources.getString(R.string.top_title_panel_state_alarm_high_temperature)
            ZoneType.Medical24 -> context.resources.getString(R.string.top_title_panel_state_alarm_medical)
            else -> context.resources.getString(R.string.top_title_panel_state_alarm)
        }
    }

    /**
     * Resolves a display name in priority order. A non-empty own name wins, then a label chosen by
     * source, then the attached zone, and then a label chosen by modelType.
     */
    fun stateSourceName(context: Context, state: Device): String {
        return when {
            // The name has just been checked as non-empty, so the non-null assertion holds on this
            // branch.
            !TextUtils.isEmpty(state.name) -> state.name!!
            state.type == DeviceType.Panel -> context.resources.getString(R.string.title_panel_source_panel)
            state.type == DeviceType.Group -> "${context.resources.getString(R.string.title_panel_source_group)} ${state.groupNumber}"
            // For Zone, Group and Output the number shown is groupNumber, so an unnamed zone with
            // groupNumber 5 reads as the zone label followed by 5.
            state.type == DeviceType.Zone -> "${context.resources.getString(R.string.title_panel_source_zone)} ${state.groupNumber}"
            state.type == DeviceType.Output -> "${context.resources.getString(R.string.title_panel_source_output)} ${state.groupNumber}"
            // Person numbers 254 and 255 get their own labels with no number. Every other number
            // shows the person label and the number.
            state.type == DeviceType.Person -> when (state.groupNumber) {
                254 -> context.getString(R.string.title_panel_source_person_admin)
                255 -> context.getString(R.string.title_panel_source_person_engineer)
                else -> "${context.resources.getString(R.string.title_panel_source_person)} ${state.groupNumber}"
            }
            // Reached only when the device's own type matched none of the branches above. It then
            // uses the attached zone's name, or the zone label and that zone's groupNumber.
            state.zone != null -> {
                val zone = state.zone
                when {
                    TextUtils.isEmpty(zone!!.name) -> "${context.resources.getString(R.string.title_panel_source_zone)} ${zone.groupNumber}"
                    else -> zone.name!!
                }
            }
            state.modelType == DeviceType.Panel -> context.resources.getString(R.string.title_panel_source_panel)
            else -> {
                // The label is chosen by modelType, and then location decides whether a number
                // follows. A location at or below zero appends groupNumber, and a positive
                // location shows the label alone. For a sensor with groupNumber 7 and location 0,
                // the result is the sensor label followed by 7.
                val resource = when (state.modelType) {
                    DeviceType.Communicator -> R.string.title_panel_source_communicator
                    DeviceType.Keyboard -> R.string.title_panel_source_keyboard
                    DeviceType.Repeater -> R.string.title_panel_source_repeater
                    DeviceType.Pendant -> R.string.title_panel_source_pendant
                    DeviceType.Sensor -> R.string.title_panel_source_sensor
                    else -> 0
                }
                // A resource of 0 means modelType has no label, so the enum's toString is shown
                // instead.
                if (resource == 0) {
                    state.type.toString()
                } else if (state.location <= 0) {
                    context.resources.getString(resource) + " " + state.groupNumber
                } else {
                    context.resources.getString(resource)
                }
            }
        }
    }

    private fun panelName(context: Context, panel: Panel): String {
        // Only a null name falls back to the panel label. An empty name is returned as it is.
        return panel.name ?: context.getString(R.string.title_panel_source_panel)
    }

    private fun groupName(context: Context, panel: Panel, index: Int): String {
        // Group number 0 returns the panel name instead of a group name, and eventTitle and
        // groupCaption both rely on this.
        if (index == 0) return panelName(context, panel)
        // The lookup matches group.groupNumber, not the position in the list. A missing list, no
        // matching group, or a group with a null name all fall back to the group label plus the
        // index.
        return panel.groups?.firstOrNull { group -> group.groupNumber == index }?.name
            ?: "${context.resources.getString(R.string.title_panel_source_group)} $index"
    }

    /**
     * Uses the same lookup as the event titles, with the group's own panel and number, so group 0
     * shows the panel name.
     */
    fun groupCaption(context: Context, group: Group): String {
        return groupName(context, group.panel, group.groupNumber)
    }

    private fun zoneName(context: Context, panel: Panel, index: Int): String {
        // Zone number 0 gives an empty string, so the zone slot in an event title stays blank
        // instead of showing the zone label with 0.
        if (index == 0) return ""
        // Like groupName, it matches zone.groupNumber rather than the list position, and only a
        // null name falls back to the label.
        return panel.zones?.firstOrNull { zone -> zone.groupNumber == index }?.name
            ?: "${context.resources.getString(R.string.title_panel_source_zone)} $index"
    }

    // Looks up the person state with the given index among the panel states.
    private fun userName(context: Context, panel: Panel, index: Int): String {
        // A linear scan over every stored device by position. It takes the first non-null Person
        // whose groupNumber equals index, and the key a device is stored under plays no part.
        val position = (0 until panel.devices.size()).firstOrNull {
            val device: Device? = panel.devices.valueAt(it)
            device != null && device.groupNumber == index && device.isOfType(DeviceType.Person)
        }
        val name = if (position != null) panel.devices.valueAt(position)?.name else null
        // No match or a null name falls back to the user label plus the index, so an unnamed user
        // 4 shows that label followed by 4.
        return name ?: "${context.resources.getString(R.string.title_event_user)} $index"
    }

    /**
     * Compares the year and week of year of the shared calendar with now. Which days count as the
     * same week follows the default locale's first day of the week.
     */
    private fun isSameWeek(): Boolean {
        val now = Calendar.getInstance()
        return now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
            now.get(Calendar.WEEK_OF_YEAR) == calendar.get(Calendar.WEEK_OF_YEAR)
    }

    private fun isYesterday(): Boolean {
        // Calendar.add rolls the year back when needed, so on the first day of a year the check
        // compares against the last day of the previous year.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        return yesterday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
            yesterday.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Uses only the time for today and the yesterday label plus the time for yesterday. Within the
     * current week it uses the full weekday name plus the time, and otherwise day, month and
     * two-digit year plus the time. A null date is replaced by the current time, so it always
     * prints as today's time.
     */
    private fun formatEventTime(context: Context, date: Date?): String {
        calendar.time = date ?: Date()
        if (DateUtils.isToday(calendar.timeInMillis)) {
            return DateFormat.format("kk:mm", calendar) as String
        }
        if (isYesterday()) {
            return "${context.resources.getString(R.string.title_yesterday)}${DateFormat.format(" kk:mm", calendar)}"
        }
        if (isSameWeek()) {
            // Reached only after the today and yesterday checks fail, so it covers every other day
            // of the current week, including later days when the date is in the future.
            return DateFormat.format("EEEE kk:mm", calendar) as String
        }
        return DateFormat.format("dd.MM.yy kk:mm", calendar) as String
    }
}
