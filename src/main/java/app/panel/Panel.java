/*
 * Holds one panel's devices and connection state and runs its network traffic through the inner
 * Sync. applyUpdate turns server state records into Device, Group, Zone and Sensor objects, kept
 * in a sparse array keyed by partition id and in per-type lists; refreshAll then invalidates every
 * group's cached sets and notifies listeners. A Sync exists only while an account is set and at
 * least one listener is registered: it keeps a silent task polling, runs one update task at a time
 * and lets one command be pending, moving state between Unknown, Ready, Operate and AccessDenied.
 * While a lock code from setLockCode is unused and under ten minutes old, new updates are held
 * back unless the state is Unknown, and the next command takes the code.
 */
package app.panel;

import android.text.TextUtils;
import android.util.SparseArray;

import app.codec.TaskManager;
import app.remote.task.BinaryStoreTask;
import app.remote.task.BinaryUploadTask;
import app.remote.task.FlaggedStatusTask;
import app.remote.task.FlaggedTask;
import app.remote.task.PanelUpdateTask;
import app.remote.task.PollingOperationTask;
import app.remote.task.SilentPanelTask;
import app.remote.task.StatusTask;
import net.valvodex.client.ErrorCode;
import net.valvodex.client.ServerFault;
import net.valvodex.client.ValueReader;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Panel extends Record {
    /**
     * Every device seen by applyUpdate, keyed by partition id; groups, zones and outputs are also
     * kept in their own lists, which stay null until the first of that type arrives.
     */
    private final SparseArray<Device> devices = new SparseArray();
    private final Info info = new Info();
    private DeviceList<Group> groups;
    private Date lastUpdate = new Date(0);
    private String login;
    private AccessCode account;
    private BalanceChecker gsmBalance = new BalanceChecker(this);
    private int panelType;
    private String name;
    private DeviceList<Zone> zones;
    private DeviceList<Sensor> outputs;
    private Group selectedGroup;
    private List<PanelListener> listeners;
    private Sync sync;
    private long lastActivity = 0;
    /**
     * Starts as ActivationRequired, and setState keeps it there while no account is set.
     */
    private State state = State.ActivationRequired;
    /**
     * Zero means no lock code; Sync.takeLockCode consumes it.
     */
    private int lockCode;
    private java.util.Date lockExpiry;
    /**
     * Device id chosen through selectGroup; distinct from selectedGroup, which setSelectedGroup
     * stores.
     */
    private int selectedGroupId;
    /**
     * Last terminal status of a command task, cleared when a new command is accepted.
     */
    private TaskManager.TaskState lastFailure;

    public Panel(int id) {
        super(id);
    }

    /**
     * Any state becomes ActivationRequired while the account is null; listeners are notified only
     * when the stored state actually changes.
     */
    private void setState(State newState) {
        if (account == null) newState = State.ActivationRequired;
        if (state != newState) {
            state = newState;
            refreshAll();
        }
    }

    /**
     * Notifies the group of the chosen device, which in turn makes it the selected group; nothing
     * happens if the id is unchanged or has no device.
     */
    public void selectGroup(int deviceId) {
        if (selectedGroupId != deviceId) {
            selectedGroupId = deviceId;
            Device device = getDevices().get(deviceId);
            if (device != null) {
                Group group = device.getGroup();
                if (group != null) group.notifyChanged();
            }
        }
    }

    /**
     * Each listener is held once, by equals. Registering one while an account is set starts a Sync
     * if none runs.
     */
    public void addListener(PanelListener listener) {
        if (listeners == null) listeners = new LinkedList<>();
        if (listeners.indexOf(listener) == -1) listeners.add(listener);
        if (account != null && sync == null) sync = new Sync();
    }

    void sendDisarm(Group group) {
        if (sync != null) sync.sendDisarm(group);
    }

    void sendArm(Group group, byte[] zones) {
        if (sync != null) sync.sendArm(group, zones);
    }

    /**
     * A new Sync is started only when an account is set and listeners exist, and clearing the
     * account leaves none. The state then goes to Unknown, or to ActivationRequired through
     * setState when the account is null.
     */
    public void setAccount(AccessCode value) {
        if (!AccessCode.isSame(account, value)) {
            account = value;
            sync = null;
            if (this.account != null && listeners != null && listeners.size() > 0) {
                sync = new Sync();
            }
            setState(State.Unknown);
        }
    }

    void switchOutputOff(Sensor output) {
        if (sync != null) sync.sendOutputOff(output);
    }

    /**
     * The reader is on its first record on entry, so the do-while handles at least one record
     * before advance reports the end. An unknown partition id creates a device by type, with
     * Group, Zone and Output types also joining their lists, and every record then updates its
     * device.
     */
    public void applyUpdate(DeviceStatus.StateReader reader, java.util.Date date) {
        boolean grpAdded = false;
        do {
            int pid = reader.getPartitionId();
            Device dev = devices.get(pid);
            if (dev == null) {
                DeviceStatus.DeviceType type = reader.getType();
                if (type == DeviceStatus.DeviceType.Group) {
                    devices.put(pid, dev = new Group(pid, this));
                    if (groups == null) {
                        // Set only when the group list is first created, not for later groups.
                        grpAdded = true;
                        groups = new DeviceList<>();
                    }
                    groups.add((Group) dev);
                } else if (type == DeviceStatus.DeviceType.Zone) {
                    devices.put(pid, dev = new Zone(pid, this));
                    if (zones == null) zones = new DeviceList<>();
                    zones.add((Zone) dev);
                } else if (type == DeviceStatus.DeviceType.Output) {
                    devices.put(pid, dev = new Sensor(pid, this));
                    if (outputs == null) outputs = new DeviceList<>();
                    outputs.add((Sensor) dev);
                } else {
                    devices.put(pid, dev = new Device(pid, this));
                }
            }
            dev.updateFrom(reader);
        } while (reader.advance());
        // When the first group has just been created, the selected group is notified
        // again so it can pick up its grouping.
        if (grpAdded && selectedGroupId != 0) {
            Device dev = getDevices().get(selectedGroupId);
            if (dev != null) {
                Group group = dev.getGroup();
                if (group != null) group.notifyChanged();
            }
        }
        // Refreshes and notifies before lastUpdate is set, so listeners still see the previous
        // update time.
        refreshAll();
        lastUpdate = date;
    }

    public void sendExtendedCommand(String command) {
        if (sync != null) sync.sendExtendedCommand(command);
    }

    public boolean hasAssignedByLogin() {
        return !TextUtils.isEmpty(info.getAssignedByLogin());
    }

    /**
     * Type and name are read before the base record and stored only when the base record or either
     * value changed; returns whether anything changed.
     */
    @Override
    public boolean readFrom(ValueReader reader) {
        int type = reader.readInt("Type");
        String name = reader.readString("Name");

        boolean dirty = super.readFrom(reader);

        if (!dirty && panelType != type) dirty = true;
        if (!dirty && !TextUtils.equals(name, this.name)) dirty = true;
        if (dirty) {
            panelType = type;
            this.name = name;
        }
        return dirty;
    }

    /**
     * Submits a balance check through the sync when the checker is idle.
     */
    public void checkBalance() {
        if (sync != null && gsmBalance.canCheck()) {
            sync.submit(gsmBalance.checkBalance(sync.commandListener));
        }
    }

    /**
     * The code expires ten minutes after this call by the device clock; until then, or until a
     * command takes it, Sync.sendUpdate starts no update unless the state is Unknown.
     */
    public void setLockCode(int code) {
        lockCode = code;
        Calendar instance = Calendar.getInstance();
        instance.add(Calendar.MINUTE, 10);
        lockExpiry = instance.getTime();
    }

    /**
     * Removing the last listener cancels and drops the Sync, stopping all its tasks.
     */
    public void removeListener(PanelListener listener) {
        if (listeners == null) return;
        listeners.remove(listener);
        if (listeners.size() == 0 && sync != null) {
            sync.cancel();
            sync = null;
        }
    }

    public void setSelectedGroup(Group selectedGroup) {
        if (this.selectedGroup != selectedGroup) {
            this.selectedGroup = selectedGroup;
            this.selectedGroup.notifyChanged();
        }
    }

    void sendArmStay(Group group, byte[] zones) {
        if (sync != null) sync.sendArmStay(group, zones);
    }

    void switchOutputOn(Sensor output) {
        if (sync != null) sync.sendOutputOn(output);
    }

    public void setLogin(String login) {
        if (!TextUtils.equals(this.login, login)) {
            this.login = login;
            this.setState(State.Unknown);
        }
    }

    public AccessCode getAccount() {
        return account;
    }

    public RecordCollection<Group> getGroups() {
        return groups;
    }

    /**
     * Returns null, not an empty collection, when there are no groups or every group has no zones.
     */
    public RecordCollection<Group> getActiveGroups() {
        DeviceList<Group> active = null;
        if (groups != null) for (Group group : groups) {
            if (group.isEmpty()) continue;
            if (active == null) active = new DeviceList<>();
            active.add(group);
        }
        return active;
    }

    public BalanceChecker getGsmBalance() {
        return gsmBalance;
    }

    public TaskManager.TaskState getLastFailure() {
        return lastFailure;
    }

    public String getName() {
        return name;
    }

    public RecordCollection<Sensor> getOutputs() {
        return outputs;
    }

    public Group getSelectedGroup() {
        return selectedGroup;
    }

    public Info getInfo() {
        return info;
    }

    public State getState() {
        return state;
    }

    public SparseArray<Device> getDevices() {
        return devices;
    }

    public java.util.Date getLastUpdate() {
        return lastUpdate;
    }

    public String getLogin() {
        return login;
    }

    public RecordCollection<Zone> getZones() {
        return zones;
    }

    public boolean isPowerOk() {
        boolean ok = true;
        for (int i = 0; i < devices.size(); i++) {
            Device device = devices.valueAt(i);
            // Only the first Power device whose model type is Panel decides the result; flag 8 on
            // it means power is not ok. Returns true when there is no such device.
            if (ok = device.getType() != DeviceStatus.DeviceType.Power || device.getModelType() != DeviceStatus.DeviceType.Panel) {
                continue;
            }
            ok = !device.hasAnyFlag((short) 8);
            break;
        }
        return ok;
    }

    public boolean isConnected() {
        return state == State.Ready;
    }

    public boolean hasActiveGroup() {
        if (groups != null) for (Group group : groups) {
            if (group.isArmed() || group.isAlarmed()) return true;
        }
        return false;
    }

    /**
     * True when more than 24 hours (86,400,000 ms) have passed since touch; lastActivity starts at
     * zero, so a panel never touched is stale.
     */
    public boolean isStale() {
        Date date = new Date();
        return date.getTime() - lastActivity > 1000 * 60 * 60 * 24;
    }

    /**
     * True when no account is set but the server reports an assigning login.
     */
    boolean needsActivation() {
        return account == null && !TextUtils.isEmpty(info.getAssignedByLogin());
    }

    /**
     * Each group is invalidated first so listeners read freshly rebuilt zone sets in onChanged.
     */
    void refreshAll() {
        if (groups != null)
            for (Group group : groups) {
                group.markDirty();
            }
        if (listeners != null) for (PanelListener listener : listeners) {
            listener.onChanged(this);
        }
    }

    public void touch() {
        lastActivity = new Date().getTime();
    }

    public interface PanelListener {
        public void onChanged(Panel panel);
    }

    public static class PanelFactory extends RecordCache<Panel> {
        @Override
        protected Panel createItem(int id) {
            return new Panel(id);
        }
    }

    private static class DeviceList<E> extends LinkedList<E> implements RecordCollection<E> {
    }

    /**
     * Account and firmware details from a server record; an inner class so a change can reset the
     * outer state and refresh the panel.
     */
    public class Info {
        private int accountId;
        private String assignedByLogin;
        private int assignedCode;
        private long serial;
        private String updateVersion;
        private String updateVersionFtp;
        private String currentVersion;
        private String currentVersionFtp;
        private int gsmOperatorCode;

        public int getAssignedCode() {
            return assignedCode;
        }

        /**
         * Fields are compared in turn and the first difference skips the remaining reads; when any
         * differs, all fields are read again and stored.
         */
        public boolean updateFromRecord(ValueReader reader) {
            boolean dirty = accountId != reader.readInt("Account");
            if (!dirty && !TextUtils.equals(assignedByLogin, reader.readString("AssignedByLogin")))
                dirty = true;
            dirty = dirty || assignedCode != reader.readInt("AssignedCode");
            dirty = dirty || serial != reader.readLong("Serial");
            dirty = dirty || !TextUtils.equals(currentVersionFtp, reader.readString("CurrentVersionFtp"));
            dirty = dirty || !TextUtils.equals(currentVersion, reader.readString("CurrentVersion"));
            dirty = dirty || !TextUtils.equals(updateVersion, reader.readString("UpdateVersion"));
            dirty = dirty || !TextUtils.equals(updateVersionFtp, reader.readString("UpdateVersionFtp"));
            dirty = dirty || gsmOperatorCode != reader.readInt("GSMOperatorCode");

            if (dirty) {
                accountId = reader.readInt("Account");
                assignedByLogin = reader.readString("AssignedByLogin");
                assignedCode = reader.readInt("AssignedCode");
                serial = reader.readLong("Serial");
                currentVersion = reader.readString("CurrentVersion");
                currentVersionFtp = reader.readString("CurrentVersionFtp");
                updateVersion = reader.readString("UpdateVersion");
                updateVersionFtp = reader.readString("UpdateVersionFtp");
                gsmOperatorCode = reader.readInt("GSMOperatorCode");
                // Example: assigned code 1234 with an account whose short code is 5678 sets
                // ActivationRequired directly; a zero assigned code or no account leaves the state
                // alone, and refreshAll below notifies listeners either way.
                if (assignedCode != 0 && (account != null && account.toShort() != assignedCode))
                    state = State.ActivationRequired;
                refreshAll();
            }
            return dirty;
        }

        String getAssignedByLogin() {
            return assignedByLogin;
        }

        int getAssignedCodeValue() {
            return assignedCode;
        }

        public String getCurrentVersionText() {
            return currentVersion;
        }

        public String getCurrentVersionFtp() {
            return currentVersionFtp;
        }

        public int getGsmOperatorCode() {
            return gsmOperatorCode;
        }

        public long getSerial() {
            return serial;
        }

        public int getAccountId() {
            return accountId;
        }

        /**
         * Reads the outer panel's type, which readFrom stores.
         */
        public int getPanelType() {
            return panelType;
        }

        public String getUpdateVersion() {
            return updateVersion;
        }

        public String getUpdateVersionFtp() {
            return updateVersionFtp;
        }

        /**
         * An update is offered only when both update fields are non-empty.
         */
        public boolean hasUpdate() {
            return !TextUtils.isEmpty(updateVersion) && !TextUtils.isEmpty(updateVersionFtp);
        }
    }

    public enum State {Unknown, Ready, Operate, AccessDenied, ActivationRequired}

    /**
     * Drives the panel's network work while listeners exist: the silent task, a single update task
     * held in task, and at most one pending command. active turns false on cancel, a lost
     * connection or an authentication failure, after which sendUpdate starts nothing.
     */
    private class Sync {
        private PollingOperationTask pending;
        private Date lastSent = new Date(0);
        private final TaskManager.StateListener updateListener = new TaskManager.StateListener() {
            @Override
            public void onStateChanged(TaskManager.TaskState status, Exception e) {
                // On success a pending command gets the lock code and the panel becomes Operate,
                // otherwise Ready; clearing task lets sendUpdate start the next update.
                if (status == TaskManager.TaskState.Succeeded) {
                    if (pending != null) {
                        pending.setRequestCode(takeLockCode());
                        setState(State.Operate);
                    } else {
                        setState(State.Ready);
                    }
                    task = null;
                } else if (status == TaskManager.TaskState.Failed) {
                    if (ServerFault.errorCodeOf(e) == ErrorCode.AUTHENTICATION_FAILED) {
                        setState(State.AccessDenied);
                        task = null;
                        active = false;
                    } else {
                        if (ServerFault.errorCodeOf(e) == ErrorCode.NO_CONNECTION) {
                            setState(State.Unknown);
                            task = null;
                            active = false;
                        } else {
                            // Other failures retry the same task after one second. failures counts
                            // from zero, so the state drops to Unknown from the third consecutive
                            // failure on; sendUpdate resets the count.
                            if (failures > 1) setState(State.Unknown);
                            failures++;
                            task.setDelay(1000);
                            task.run();
                        }
                    }
                }
            }
        };
        private final TaskManager.StateListener commandListener = new TaskManager.StateListener() {
            @Override
            public void onStateChanged(TaskManager.TaskState status, Exception e) {
                // Every terminal status is recorded, success included.
                if (status.terminal) {
                    lastFailure = status;
                }
                if (status == TaskManager.TaskState.Failed) {
                    // A session refresh hands the pending command the current lock code and leaves
                    // the state unchanged.
                    if (ServerFault.errorCodeOf(e) == ErrorCode.SESSION_REFRESH_REQUIRED) {
                        pending.setRequestCode(takeLockCode());
                        return;
                    }
                }
                // setState turns Ready into ActivationRequired without an account, in which case
                // the block below does not run.
                setState(status.terminal ? State.Ready : State.Operate);
                if (state == State.Ready) {
                    // Frees the slot for the next command, then starts an update so the panel
                    // reflects the command's result.
                    pending = null;
                    if (ServerFault.errorCodeOf(e) == ErrorCode.AUTHENTICATION_FAILED) {
                        setState(State.AccessDenied);
                    }
                    sendUpdate();
                }
            }
        };
        private boolean active = true;
        private int failures;
        private TaskManager.Task task;
        private TaskManager.Task silentTask = new SilentPanelTask(new TaskManager.StateListener() {
            @Override
            public void onStateChanged(TaskManager.TaskState status, Exception e) {
                // Ignores callbacks once the sync is inactive.
                if (!active) return;
                if (status.terminal) {
                    if (ServerFault.errorCodeOf(e) == ErrorCode.NO_CONNECTION) {
                        setState(State.Unknown);
                        active = false;
                        return;
                    }
                    // Reschedules itself after every terminal result other than a lost connection,
                    // using retryDelay, and starts an update when no command is pending.
                    silentTask.setDelay(retryDelay());
                    silentTask.run();
                    if (pending == null) {
                        sendUpdate();
                    }
                }
            }
        }, Panel.this);
        private Date createdAt;

        /**
         * Starts polling and an immediate update as soon as the sync exists.
         */
        Sync() {
            silentTask.run();
            createdAt = Calendar.getInstance().getTime();
            sendUpdate();
        }

        /**
         * Commands are accepted only while the panel is Ready with no command pending; any other
         * call drops the task. If no update is running the command gets the lock code at once,
         * otherwise updateListener hands it over when the update succeeds.
         */
        private void submit(PollingOperationTask task) {
            if (state == State.Ready && pending == null) {
                lastFailure = null;
                pending = task;
                lastSent = Calendar.getInstance().getTime();
                sendUpdate();
                if (this.task == null) {
                    pending.setRequestCode(takeLockCode());
                }
            }
        }

        private void sendUpdate() {
            // Starts an update only when active, none is running, and no unexpired lock code is
            // waiting, with an Unknown state overriding the lock.
            if (active && task == null && (lockCode == 0 || Calendar.getInstance().getTime().after(lockExpiry) || state == State.Unknown)) {
                failures = 0;
                task = new PanelUpdateTask(null, updateListener, Panel.this);
                task.run();
            }
        }

        /**
         * Example: a command sent 10 seconds ago gives 500 ms whatever the sync's age; with no
         * command in the last 30 seconds, a sync older than 10 minutes gives 10000 ms and a
         * younger one 1000 ms.
         */
        private long retryDelay() {
            if (TimeUnit.MILLISECONDS.toSeconds(Calendar.getInstance().getTimeInMillis() - lastSent.getTime()) < 30)
                return 500;
            if (TimeUnit.MILLISECONDS.toMinutes(Calendar.getInstance().getTimeInMillis() - createdAt.getTime()) > 10)
                return 10000;
            return 1000;
        }

        /**
         * Stops all three tasks and marks the sync inactive so late callbacks do nothing.
         */
        void cancel() {
            active = false;
            if (silentTask != null) {
                silentTask.cancel();
                silentTask = null;
            }

            if (task != null) {
                task.cancel();
                task = null;
            }
            if (pending != null) {
                pending.cancel();
                pending = null;
            }
        }

        void sendDisarm(Group group) {
            submit(new StatusTask(commandListener, group));
        }

        void sendArm(Group group, byte[] zones) {
            submit(new BinaryUploadTask(commandListener, group, zones));
        }

        void sendOutputOff(Sensor output) {
            submit(new FlaggedTask(commandListener, output));
        }

        void sendExtendedCommand(String command) {
            submit(new PollingOperationTask(null, commandListener) {
                @Override
                protected Request createCommand() {
                    return new Request.ExtendedRequest(this.getRequestCode(), Panel.this, command);
                }
            });
        }

        /**
         * Returns the lock code once and clears it, so only one command receives it.
         */
        int takeLockCode() {
            int code = lockCode;
            lockCode = 0;
            return code;
        }

        void sendArmStay(Group group, byte[] zones) {
            submit(new BinaryStoreTask(commandListener, group, zones));
        }

        void sendOutputOn(Sensor output) {
            submit(new FlaggedStatusTask(commandListener, output));
        }
    }
}
