package app.panel;

import net.valvodex.client.ValueReader;

import java.util.Date;

/**
 * The state of one device of a panel, as the PanelStateVer2 records give it: its kind, flags and
 * numbers, keyed by its partition id.
 */
public class DeviceStatus extends Record {

  public enum DeviceType {
    Unknown, Group, Zone, Output, Person, Tamper, Power, Battery, SrdLink,
    Panel, Sensor, Pendant, Keyboard, Repeater, Communicator
  }

  private DeviceType type = DeviceType.Unknown;
  private short flags;
  private int groupNumber;
  private int userNumber;
  private int zoneNumber;
  private String name;
  private int location;
  private int value;
  private Date timestamp;

  public DeviceStatus(int number) {
    super(number);
  }

  /**
   * Applies the record the reader sits on; true when anything changed.
   */
  public boolean updateFrom(StateReader stateReader) {
    ValueReader reader = stateReader.reader;
    DeviceType type = stateReader.getType();
    short flags = (short) reader.readInt("Flags");
    int groupNumber = reader.readInt("GroupNumber");
    int userNumber = reader.readInt("UserNumber");
    int zoneNumber = reader.readInt("ZoneNumber");
    String name = reader.readString("Name");
    int location = reader.readInt("Location");
    int value = reader.readInt("Value");

    boolean changed = this.type != type || this.flags != flags || this.groupNumber != groupNumber
        || this.userNumber != userNumber || this.zoneNumber != zoneNumber || !name.equals(this.name)
        || this.location != location || this.value != value;
    if (changed) {
      this.type = type;
      this.flags = flags;
      this.groupNumber = groupNumber;
      this.userNumber = userNumber;
      this.zoneNumber = zoneNumber;
      this.name = name;
      this.location = location;
      this.value = value;
      this.timestamp = reader.readDate("Updated");
    }
    return changed;
  }

  public DeviceType getType() {
    return type;
  }

  public boolean isOfType(DeviceType type) {
    return this.type == type;
  }

  public boolean hasAnyFlag(short mask) {
    return (flags & mask) != 0;
  }

  public boolean hasFlags(int mask) {
    return (flags & mask) == mask;
  }

  public boolean matchesTypeAndFlags(DeviceType type, int mask) {
    return isOfType(type) && hasFlags(mask);
  }

  public short getFlags() {
    return flags;
  }

  public void setFlags(short flags) {
    this.flags = flags;
  }

  public int getGroupNumber() {
    return groupNumber;
  }

  public int getUserNumber() {
    return userNumber;
  }

  /**
   * The device model code for devices, the zone number for the rest.
   */
  public int getZoneNumber() {
    return zoneNumber;
  }

  public String getName() {
    return name;
  }

  public int getLocation() {
    return location;
  }

  public int getValue() {
    return value;
  }

  /**
   * When the device last changed, as the panel reported it.
   */
  public Date getTimestamp() {
    return timestamp;
  }

  /**
   * Reads the device records of a PanelStateVer2 reply, one after another.
   */
  public static class StateReader {
    private final ValueReader reader;

    public StateReader(ValueReader reader) {
      this.reader = reader;
    }

    public int getPartitionId() {
      return reader.readInt("PartitionId");
    }

    public DeviceType getType() {
      String name = reader.readString("Type");
      for (DeviceType type : DeviceType.values()) {
        if (type.name().equals(name)) return type;
      }
      return DeviceType.Unknown;
    }

    public boolean advance() {
      return reader.next();
    }
  }
}
