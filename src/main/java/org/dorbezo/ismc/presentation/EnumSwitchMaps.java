/*
 * Builds static int tables indexed by enum ordinal that map chosen enum constants to small case
 * numbers counting up from 1. Each array is sized from values().length, so every ordinal of that
 * enum is a valid index. Constants never assigned keep the Java default of 0. Five tables share
 * DeviceType, each mapping its own subset of constants to its own numbering.
 */
package org.dorbezo.ismc.presentation;

import net.valvodex.client.ErrorCode;
import app.panel.DeviceStatus.DeviceType;
import app.panel.Zone.ZoneType;

// Ordinal lookup tables used by enum switches
public final class EnumSwitchMaps {
    /**
     * Allocated in the field initializer, which runs before the static block below, so the block
     * can fill it. For example, SESSION_REFRESH_REQUIRED reads 16, and an ErrorCode constant not
     * listed here reads 0.
     */
    public static final int[] ERROR_CODE = new int[ErrorCode.values().length];
    public static final int[] ZONE_TYPE;
    public static final int[] ELEMENT_TYPE_BY_DEVICE;
    public static final int[] ELEMENT_TYPE_BY_HUB;
    public static final int[] ELEMENT_TYPE_BY_STATUS;
    public static final int[] ELEMENT_TYPE_BY_HUB_STATE;
    public static final int[] ELEMENT_TYPE_BY_SUPPLY;

    static {
        ERROR_CODE[ErrorCode.UNKNOWN.ordinal()] = 1;
        ERROR_CODE[ErrorCode.UNIMPLEMENTED.ordinal()] = 2;
        ERROR_CODE[ErrorCode.NO_CONNECTION.ordinal()] = 3;
        ERROR_CODE[ErrorCode.SERVICE_NOT_READY.ordinal()] = 4;
        ERROR_CODE[ErrorCode.SERVICE_BLOCKED.ordinal()] = 5;
        ERROR_CODE[ErrorCode.AUTHENTICATION_REQUIRED.ordinal()] = 6;
        ERROR_CODE[ErrorCode.INVALID_PARAMETERS.ordinal()] = 7;
        ERROR_CODE[ErrorCode.REQUEST_EXPIRED.ordinal()] = 8;
        ERROR_CODE[ErrorCode.REQUEST_FAILED.ordinal()] = 9;
        ERROR_CODE[ErrorCode.ACCESS_DENIED.ordinal()] = 10;
        ERROR_CODE[ErrorCode.AUTHENTICATION_FAILED.ordinal()] = 11;
        ERROR_CODE[ErrorCode.USER_BLOCKED.ordinal()] = 12;
        ERROR_CODE[ErrorCode.USER_NOT_CREATED.ordinal()] = 13;
        ERROR_CODE[ErrorCode.SESSION_INCONSISTENT_STATE.ordinal()] = 14;
        ERROR_CODE[ErrorCode.SESSION_EXPIRED.ordinal()] = 15;
        ERROR_CODE[ErrorCode.SESSION_REFRESH_REQUIRED.ordinal()] = 16;
        // This field is a blank final, so it must be allocated here, before the assignments that
        // follow.
        ZONE_TYPE = new int[ZoneType.values().length];
        ZONE_TYPE[ZoneType.Fire24.ordinal()] = 1;
        ZONE_TYPE[ZoneType.Panic24Silent.ordinal()] = 2;
        ZONE_TYPE[ZoneType.WaterLeakage24.ordinal()] = 3;
        ZONE_TYPE[ZoneType.Gas24.ordinal()] = 4;
        ZONE_TYPE[ZoneType.HourSafe24.ordinal()] = 5;
        ZONE_TYPE[ZoneType.Refrigeration24.ordinal()] = 6;
        ZONE_TYPE[ZoneType.HighTemperature24.ordinal()] = 7;
        ZONE_TYPE[ZoneType.Medical24.ordinal()] = 8;
        // Each DeviceType table is a separate array, so one constant can carry different numbers:
        // Panel is 3 here but 1 in ELEMENT_TYPE_BY_HUB.
        ELEMENT_TYPE_BY_DEVICE = new int[DeviceType.values().length];
        ELEMENT_TYPE_BY_DEVICE[DeviceType.Sensor.ordinal()] = 1;
        ELEMENT_TYPE_BY_DEVICE[DeviceType.Repeater.ordinal()] = 2;
        ELEMENT_TYPE_BY_DEVICE[DeviceType.Panel.ordinal()] = 3;
        ELEMENT_TYPE_BY_HUB = new int[DeviceType.values().length];
        ELEMENT_TYPE_BY_HUB[DeviceType.Panel.ordinal()] = 1;
        ELEMENT_TYPE_BY_HUB[DeviceType.Repeater.ordinal()] = 2;
        // Only these five constants are set; Sensor, Repeater and Panel read 0 in this table.
        ELEMENT_TYPE_BY_STATUS = new int[DeviceType.values().length];
        ELEMENT_TYPE_BY_STATUS[DeviceType.Zone.ordinal()] = 1;
        ELEMENT_TYPE_BY_STATUS[DeviceType.SrdLink.ordinal()] = 2;
        ELEMENT_TYPE_BY_STATUS[DeviceType.Power.ordinal()] = 3;
        ELEMENT_TYPE_BY_STATUS[DeviceType.Tamper.ordinal()] = 4;
        ELEMENT_TYPE_BY_STATUS[DeviceType.Battery.ordinal()] = 5;
        ELEMENT_TYPE_BY_HUB_STATE = new int[DeviceType.values().length];
        ELEMENT_TYPE_BY_HUB_STATE[DeviceType.Panel.ordinal()] = 1;
        ELEMENT_TYPE_BY_HUB_STATE[DeviceType.Repeater.ordinal()] = 2;
        // The numbering is independent of the other tables: Battery is 1 here but 5 in
        // ELEMENT_TYPE_BY_STATUS.
        ELEMENT_TYPE_BY_SUPPLY = new int[DeviceType.values().length];
        ELEMENT_TYPE_BY_SUPPLY[DeviceType.Battery.ordinal()] = 1;
        ELEMENT_TYPE_BY_SUPPLY[DeviceType.Power.ordinal()] = 2;
    }
}
