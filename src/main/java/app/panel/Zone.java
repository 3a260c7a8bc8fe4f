/*
 * A zone device whose flag bits say whether it is bypassed, monitored or alarm-enabled. It also
 * holds lazily created settings that say whether bypass and force-arm are allowed. isBypassable
 * and isForceArmable need the zone to be monitored, not bypassed, and the matching permission set.
 * ZoneSettings.update copies values from a ValueReader and refreshes the panel only when they
 * change. ZoneType maps a numeric code or a label to a zone kind.
 */
package app.panel;

import android.text.TextUtils;
import app.remote.task.OperationTask;
import net.valvodex.client.ValueReader;

public class Zone extends Device {
  private ZoneSettings settings;

  Zone(int id, Panel panel) {
    super(id, panel);
  }

  boolean isAlarmEnabled() {
    // Flag bits used here: 2 is bypassed, 4 is alarm-enabled, 16 is monitored.
    return hasAnyFlag((short) 4);
  }

  boolean isBypassable() {
    return (!isBypassed() && isMonitored() && getSettings().isAllowBypass());
  }

  private boolean isBypassed() {
    return hasAnyFlag((short) 2);
  }

  boolean isForceArmable() {
    return (!isBypassed() && isMonitored() && getSettings().isAllowForceArm());
  }

  boolean isMonitored() {
    return hasAnyFlag((short) 16);
  }

  @Override
  public boolean updateFrom(StateReader reader) {
// OperationTask.obtain runs after every update of a monitored or alarm-enabled zone, even when
// nothing changed.
@SuppressWarnings("UnnecessaryLocalVariable") boolean isUpdated = super.updateFrom(reader);
    if (isMonitored() || isAlarmEnabled()) {
      OperationTask.obtain(null, this);
    }
    return isUpdated;
  }

  public ZoneSettings getSettings() {
    // Created on first use, so callers never receive null.
    return (settings != null) ? settings : (settings = new ZoneSettings());
  }

  public class ZoneSettings {
    private boolean allowBypass;
    private boolean allowForceArm;
    private ZoneType zoneType = ZoneType.Unknown;

    boolean isAllowBypass() {
      return allowBypass;
    }

    public boolean update(ValueReader reader) {
      boolean allowBypass = reader.readBoolean("AllowBypass");
      boolean allowForceArm = reader.readBoolean("AllowForceArm");
      ZoneType zoneType = ZoneType.fromString(reader.readString("ZoneType"));

      // All three values are read before comparing. Fields and the panel refresh change only when
      // at least one value differs.
      boolean isUpdated = ((this.allowBypass != allowBypass) ||
                           (this.allowForceArm != allowForceArm) ||
                           (this.zoneType != zoneType));

      if (isUpdated) {
        this.allowBypass = allowBypass;
        this.allowForceArm = allowForceArm;
        this.zoneType = zoneType;
        getPanel().refreshAll();
      }

      return isUpdated;
    }

    boolean isAllowForceArm() {
      return allowForceArm;
    }

    public ZoneType getZoneType() {
      return zoneType;
    }

  }

  public enum ZoneType {
    Unknown(0x00, "Unknown"),
    AccessPoint(0x01, "AccessPoint"),
    Burglary(0x02, "Burglary"),
    Corridor(0x03, "Corridor"),
    Interior(0x04, "Interior"),
    InteriorCorridor(0x05, "InteriorCorridor"),
    ArmDisarm(0x06, "ArmDisarm"),
    HourSafe24(0x07, "HourSafe24"),
    PatrolArrival(0x08, "PatrolArrival"),
    Gas24(0x09, ""),
    HighTemperature24(0x0A, "HighTemperature24"),
    Refrigeration24(0x0B, "Refrigeration24"),
    Medical24(0x0C, "Medical24"),
    Panic24Silent(0x0D, "Panic24"),
    WaterLeakage24(0x0E, "WaterLeakage24"),
    Pump24(0x0F, "Pump24"),
    Fire24(0x11, "Fire24"),
    HourFireWithDelay24(0x12, "HourFireWithDelay24"),
    CheckAC(0x13, "CheckAC"),
    CheckBattery(0x14, "CheckBattery"),
    Trouble(0x15, "Trouble"),
    CheckAlarmButton(0x16, "CheckAlarmButton");

    private final int code;
    private final String label;

    ZoneType(int code, String label) {
      this.code = code;
      this.label = label;
    }

    public static ZoneType fromString(String type) {
      // Non-digit text gives -1, so only a label can match it. For example, "13" gives
      // Panic24Silent and "Burglary" gives Burglary, while "16" matches no code and gives Unknown.
      int code = (!TextUtils.isEmpty(type) && TextUtils.isDigitsOnly(type)) ? Integer.parseInt(type) : -1;

      for (ZoneType value : ZoneType.values()) {
        if (value.code == code || (!TextUtils.isEmpty(type) && TextUtils.equals(type, value.label))) {
          return value;
        }
      }

      return ZoneType.Unknown;
    }
  }
}
