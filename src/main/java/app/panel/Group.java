/*
 * Models one arming group of a panel and works out, from the panel's zones and devices, which
 * zones take part in alarm, which are monitored, which must be bypassed to arm and which devices
 * are reported with the group. refreshState builds the five sets once and caches them behind the
 * dirty flag, and Panel.refreshAll calls markDirty so the next getter or arm call rebuilds them.
 * Arm and disarm calls go through the Panel, which forwards them to its sync. The nested
 * PersonEvent and ArmingInfo hold per-group records that trigger a panel-wide refresh when they
 * change.
 */
package app.panel;

import android.text.TextUtils;
import android.util.SparseArray;

import app.remote.task.ItemLookupTask;
import app.remote.task.SubmitTask;
import net.valvodex.client.ValueReader;

import java.util.Date;
import java.util.HashSet;

public class Group extends Device {
    /**
     * All five sets are DeviceSet, a HashSet, so a device added twice is held once and iteration
     * order is unspecified; refreshState clears and rebuilds them together.
     */
    private final DeviceSet<Device> zonesAll = new DeviceSet();
    private final DeviceSet<Device> zonesBypassed = new DeviceSet();
    private final DeviceSet<Device> zonesAlarm = new DeviceSet();
    private final DeviceSet<Device> zonesPending = new DeviceSet();
    private final DeviceSet<Device> zonesOutputs = new DeviceSet();
    /**
     * Both arm-mode flags are derived in refreshState and read by isReadyToArm.
     */
    private boolean armAll;
    private boolean armStay;
    /**
     * True once refreshState has built the sets; markDirty resets it to false so the next read
     * rebuilds them.
     */
    private boolean dirty;
    private PersonEvent personEvent;
    private ArmingInfo armingInfo;

    public Group(int pid, Panel panel) {
        super(pid, panel);
    }

    /**
     * Returns one byte per pending zone, its group number narrowed to a byte, so a number above
     * 127 wraps (200 becomes -56); the order follows the set's iteration and is not sorted.
     */
    private byte[] buildBypassedZones() {
        refreshState();
        byte[] state = new byte[zonesPending.size()];
        int i = 0;
        for (Device zone : zonesPending) {
            state[i++] = (byte) zone.getGroupNumber();
        }
        return state;
    }

    private void refreshState() {
        // Skips rebuilding while the cached sets are current.
        if (dirty) return;
        // Both arm modes start allowed only when the group is not armed, and each monitored zone
        // can only turn them off.
        armStay = armAll = !isArmed();
        zonesAll.clear();
        zonesBypassed.clear();
        zonesAlarm.clear();
        zonesPending.clear();
        zonesOutputs.clear();
        boolean hasAlarm = false;
        SparseArray<Zone> zonesByNumber = new SparseArray<>();
        if (getPanel().getZones() != null)
            for (Zone zone : getPanel().getZones()) {
                // A zone belongs to this group when its user number equals the group's group
                // number. zonesByNumber keys it by the zone's own group number.
                if (zone.getUserNumber() != getGroupNumber()) continue;
                zonesByNumber.put(zone.getGroupNumber(), zone);
                if (zone.isAlarmEnabled()) {
                    zonesAll.add(zone);
                }
                if (zone.isMonitored()) {
                    zonesAlarm.add(zone);
                    // For a monitored zone that is bypassable but not force-armable, arm-stay is
                    // turned off, arm-all stays on and the zone becomes pending; a zone that is
                    // neither turns both off and is dropped from pending; a force-armable zone
                    // changes neither flag.
                    if (!zone.isForceArmable()) {
                        armStay = false;
                    }
                    if (!zone.isForceArmable() && !zone.isBypassable()) {
                        armAll = false;
                        zonesPending.remove(zone);
                    }
                    if (zone.isBypassable() && !zone.isForceArmable()) {
                        zonesPending.add(zone);
                    }
                    hasAlarm = true;
                }
            }
        Zone zone;
        SparseArray<app.panel.Device> devices = getPanel().getDevices();
        // Matches devices to this group's zones: Zone devices by group number, devices whose
        // model type is Sensor by user number.
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.valueAt(i);
            if (device.isOfType(DeviceStatus.DeviceType.Zone)) {
                int pid = device.getGroupNumber();
                zone = zonesByNumber.get(pid);
            } else if (device.getModelType() == DeviceStatus.DeviceType.Sensor) {
                int pid = device.getUserNumber();
                zone = zonesByNumber.get(pid);
            } else
                zone = null;
            if (zone != null) {
                // Flag 8 on a matched device makes a bypassable zone pending and adds the device to
                // outputs. Otherwise the device counts as bypassed.
                if (device.hasAnyFlag((short) 8)) {
                    if (zone.isBypassable()) {
                        zonesPending.add(zone);
                        zonesOutputs.add(device);
                        hasAlarm = true;
                    } else {
                        zonesBypassed.add(device);
                    }
                }
                // A matched device reaches the outputs add at the end of the loop only when it has
                // flag 16 and isPanelPowerOnly holds; every other matched device stops here.
                if (!device.hasAnyFlag((short) 16) || !isPanelPowerOnly(device)) {
                    continue;
                }
            } else {
                // Unmatched devices are added to outputs only by breaking out of this switch; each
                // continue skips them.
                switch (device.getType()) {
                    case Person:
                        // Person devices count only with flag 64 and a group number of 254 or 255.
                        if (device.hasAnyFlag((short) 64) && (device.getGroupNumber() == 254 || device.getGroupNumber() == 255)) {
                            break;
                        }
                        continue;
                    case Tamper:
                    case Power:
                    case Battery:
                    case SrdLink:
                        switch (device.getModelType()) {
                            case Panel:
                            case Repeater:
                            case Communicator:
                                // Flag 8 sends Power and Battery devices to outputs and Tamper and
                                // SrdLink devices to bypassed.
                                if (device.hasAnyFlag((short) 8)) {
                                    (!device.isOfType(DeviceStatus.DeviceType.Power) && !device.isOfType(DeviceStatus.DeviceType.Battery) ? zonesBypassed : zonesOutputs).add(device);
                                }
                                if (device.hasAnyFlag((short) 16) && isPanelPowerOnly(device)) {
                                    break;
                                }
                                continue;
                            case Keyboard:
                                // A keyboard is reported when it has flag 8, or flag 16 with
                                // isPanelPowerOnly holding.
                                if (!device.hasAnyFlag((short) 8) && (!device.hasAnyFlag((short) 16) || !isPanelPowerOnly(device))) {
                                    continue;
                                }
                                break;
                            default:
                                continue;
                        }
                        // Leaves the outer switch after an inner break, so the device reaches the
                        // outputs add below.
                        break;
                    default:
                        continue;
                }
            }
            zonesOutputs.add(device);
        }
        // With no monitored zone and no flagged bypassable zone, neither arm mode is offered.
        if (!hasAlarm) {
            armStay = false;
            armAll = false;
        }
        // Keeps the sets as built until markDirty is called.
        dirty = true;
    }

    /**
     * False only for an SrdLink or Battery device that has both flags 16 and 128; true for every
     * other device.
     */
    private static boolean isPanelPowerOnly(Device device) {
        return !(device.isOfType(DeviceStatus.DeviceType.SrdLink) && device.hasFlags(16) && device.hasFlags(128)) &&
            !(device.isOfType(DeviceStatus.DeviceType.Battery) && device.hasFlags(16) && device.hasFlags(128));
    }

    /**
     * Tests the mask of bits 8 and 9 (768) through hasFlags.
     */
    public boolean isInExitDelay() {
        return hasFlags(1 << 8 | 1 << 9);
    }

    /**
     * Tests the mask of bits 7 and 9 (640) through hasFlags.
     */
    public boolean isDisarmedOnly() {
        return hasFlags(1 << 9 | 1 << 7);
    }

    /**
     * True when no panel zone has a user number equal to this group's group number, including when
     * the panel has no zone list yet.
     */
    public boolean isEmpty() {
        if (getPanel().getZones() != null)
            for (Zone zone : getPanel().getZones()) {
                if (zone.getUserNumber() != getGroupNumber()) continue;
                return false;
            }
        return true;
    }

    public boolean isSelected() {
        return getPanel().getSelectedGroup() == this;
    }

    /**
     * Whether the group can be armed: no bypassed zones, and either no monitored zones
     * or all of them allow arming.
     */
    public boolean isReadyToArm() {
        // Example: a single monitored zone that is bypassable but not force-armable leaves armAll
        // true, so the group is ready unless some device landed in the bypassed set.
        refreshState();
        return zonesBypassed.isEmpty() && (zonesAlarm.isEmpty() || armStay || armAll);
    }

    /**
     * Needs both flags 2 and 16; flag 2 alone is what isArmed tests.
     */
    public boolean isAlarmed() {
        return hasAnyFlag((short) 2) && hasAnyFlag((short) 16);
    }

    /**
     * Panel.setSelectedGroup calls back into notifyChanged when the selection changes; the inner
     * call finds this group already selected, so the recursion stops after one level.
     */
    void notifyChanged() {
        this.getPanel().setSelectedGroup(this);
        SubmitTask.obtain(null, this);
        app.remote.task.ItemLookupTask.obtain(null, this);
    }

    /**
     * Invalidates the cached sets; Panel.refreshAll calls it for every group.
     */
    void markDirty() {
        dirty = false;
    }

    @Override
    public boolean updateFrom(DeviceStatus.StateReader reader) {
        // Only the selected group starts an item lookup after a state update; the result is the
        // base class's change flag.
        boolean changed = super.updateFrom(reader);
        if (this == getPanel().getSelectedGroup()) {
            ItemLookupTask.obtain(null, this);
        }
        return changed;
    }

    public void arm() {
        // Plain arm sends no data; armWithBypass sends the pending zone numbers from buildBypassedZones.
        getPanel().sendArm(this, null);
    }

    public void armWithBypass() {
        getPanel().sendArm(this, buildBypassedZones());
    }

    public void armStay() {
        getPanel().sendArmStay(this, null);
    }

    public void armStayWithBypass() {
        getPanel().sendArmStay(this, buildBypassedZones());
    }

    public void disarm() {
        getPanel().sendDisarm(this);
    }

    /**
     * Fire takes precedence over silent panic when both masks match. Otherwise the type of the
     * first Zone in zonesAll is returned, using the set as last built, since this method does not
     * call refreshState.
     */
    public Zone.ZoneType getAlarmType() {
        if (hasFlags(1 << 2 | 1 << 8)) {
            return Zone.ZoneType.Fire24;
        }
        if (hasFlags(1 << 2 | 1 << 6)) {
            return Zone.ZoneType.Panic24Silent;
        }
        for (DeviceStatus device : zonesAll) {
            if (device.isOfType(DeviceStatus.DeviceType.Zone)) {
                return ((Zone) device).getSettings().getZoneType();
            }
        }
        return Zone.ZoneType.Unknown;
    }

    /**
     * Zones of this group that take part in the alarm state.
     */
    public RecordCollection<Device> getAlarmZones() {
        refreshState();
        return zonesAll;
    }

    /**
     * Zones pending arm state.
     */
    public RecordCollection<Device> getPendingZones() {
        refreshState();
        return zonesPending;
    }

    /**
     * Created on first access and kept for the group's lifetime.
     */
    public PersonEvent getPersonEvent() {
        PersonEvent event = personEvent;
        if (event == null) {
            event = new PersonEvent();
            personEvent = event;
        }
        return event;
    }

    /**
     * Created on first access, like the person event.
     */
    public ArmingInfo getArmingInfo() {
        ArmingInfo info = armingInfo;
        if (info == null) {
            info = new ArmingInfo();
            armingInfo = info;
        }
        return info;
    }

    /**
     * Devices that take part in the alarm state but cannot be armed.
     */
    public RecordCollection<Device> getBypassedZones() {
        refreshState();
        return zonesBypassed;
    }

    /**
     * Monitored zones of this group.
     */
    public RecordCollection<Device> getAlarmZonesOnly() {
        refreshState();
        return zonesAlarm;
    }

    /**
     * Devices whose state is reported for this group.
     */
    public RecordCollection<Device> getOutputZones() {
        refreshState();
        return zonesOutputs;
    }

    public boolean isStayArmed() {
        return hasAnyFlag((short) 4);
    }

    public boolean isArmed() {
        return hasAnyFlag((short) 2);
    }

    /**
     * Latest person action on the group as read from a server record; an inner class so a change
     * can refresh the owning panel.
     */
    public class PersonEvent {
        private Action action = Action.Undefined;
        private int personIndex;
        private String personName;
        private Date time;

        public int getPersonIndex() {
            return personIndex;
        }

        /**
         * Reads all four fields first, then stores them together only if any one differs and calls
         * refreshAll so groups rebuild and listeners hear of it. Two null times count as equal.
         * Returns whether anything changed.
         */
        public boolean updateFromRecord(ValueReader reader) {
            Action action = Action.fromText(reader.readString("Action"));
            int personIndex = reader.readInt("PersonIndex");
            String personName = reader.readString("PersonName");
            Date date = reader.readDate("Time");

            boolean dirty = this.personIndex != personIndex;
            if (!dirty && !TextUtils.equals(this.personName, personName)) dirty = true;
            dirty = dirty || (time == null ? date != null : !time.equals(date));
            dirty = dirty || this.action != action;

            if (dirty) {
                this.action = action;
                this.personIndex = personIndex;
                this.personName = personName;
                this.time = date;
                getPanel().refreshAll();
            }
            return dirty;
        }

        public String getPersonName() {
            return personName;
        }

        public Date getTime() {
            return time;
        }

        public Action getAction() {
            return action;
        }
    }

    public enum Action {
        Undefined(0, "Undefined"), Arm(1, "Arm"), Disarm(2, "Disarm");
        private final int code;
        private final String label;

        Action(int code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Digit-only text is parsed as a code and any other text gets code -1, then each constant
         * is matched by code or by exact label. For example "2" gives Disarm, "Arm" gives Arm, and
         * null, empty or unmatched text falls back to Undefined.
         */
        public static Action fromText(String text) {
            int code = !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text) ? Integer.parseInt(text) : -1;
            for (Action action : Action.values()) {
                if (action.code == code) return action;
                if (TextUtils.equals(text, action.label)) return action;
            }
            return Undefined;
        }
    }

    public class ArmingInfo {
        private int accountId;
        private int exitTime;
        private int entryTime;
        /**
         * Stays true until a record first sets it.
         */
        private boolean armStayAllowed = true;

        public boolean isArmStayAllowed() {
            return armStayAllowed;
        }

        /**
         * Compares entry time, exit time, the arm-stay flag and account in that order, stores all
         * four when any differs and refreshes the panel; returns whether anything changed.
         */
        public boolean updateFromRecord(ValueReader reader) {
            int entry = reader.readInt("EntryTime");
            int exit = reader.readInt("ExitTime");
            boolean stayAllowed = reader.readBoolean("ArmStayAllowed");
            int account = reader.readInt("Account");
            boolean dirty = entryTime != entry;
            if (!dirty && exitTime != exit) dirty = true;
            if (!dirty && armStayAllowed != stayAllowed) dirty = true;
            if (!dirty && accountId != account) dirty = true;
            if (dirty) {
                entryTime = entry;
                exitTime = exit;
                armStayAllowed = stayAllowed;
                accountId = account;
                getPanel().refreshAll();
            }
            return dirty;
        }

        public int getEntryTime() {
            return entryTime;
        }

        public int getExitTime() {
            return exitTime;
        }
    }

    /**
     * HashSet typed as RecordCollection, so duplicate adds are ignored.
     */
    private static class DeviceSet<E> extends HashSet<E> implements RecordCollection<E> {
    }
}
