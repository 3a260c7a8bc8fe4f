package app.panel;

public class Device extends DeviceStatus {
  private final Panel panel;

  Device(int number, Panel panel) {
    super(number);
    this.panel = panel;
  }

  public Panel getPanel() {
    return panel;
  }

  /**
   * Returns the {@link Group} this device belongs to, or null if none is found.
   *
   * @see Group
   */
  final Group getGroup() {
    if (isOfType(DeviceType.Group)) {
      return (Group)this;
    } else if (isOfType(DeviceType.Zone) && (panel.getGroups() != null)) {
      for (Group group : panel.getGroups()) {
        if (group.getGroupNumber() == getUserNumber()) {
          return group;
        }
      }
    } else {
      Zone zone = getZone();

      if (zone != null) {
        return zone.getGroup();
      }
    }

    return null;
  }

  /**
   * Returns the {@link Zone} this device belongs to, or null if none is found.
   *
   * @see Zone
   */
  public final Zone getZone() {
    if (isOfType(DeviceType.Zone)) {
      return (Zone)this;
    } else if ((getModelType() == DeviceType.Sensor) && (getUserNumber() > 0) && (panel.getZones() != null)) {
      for (Zone zone : panel.getZones()) {
        if (zone.getGroupNumber() == getUserNumber()) {
          return zone;
        }
      }
    }

    return null;
  }

  // Maps the device model code to its kind of device
  public DeviceType getModelType() {
    switch (getZoneNumber()) {
      case 85:
      case 266:
      case 144:
      case 147:
      case 148:
        return DeviceType.Panel;

      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 126:
      case 127:
      case 128:
      case 129:
      case 130:
      case 132:
      case 133:
      case 140:
      case 141:
      case 142:
      case 145:
      case 152:
      case 153:
        return DeviceType.Sensor;

      case 63:
      case 64:
      case 131:
        return DeviceType.Pendant;

      case 143:
      case 146:
      case 151:
        return DeviceType.Keyboard;

      case 139:
        return DeviceType.Repeater;

      case 150:
      case 154:
        return DeviceType.Communicator;

      default:
        return DeviceType.Unknown;
    }
  }
}
