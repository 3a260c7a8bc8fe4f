package app.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.codec.TaskManager.TaskState;
import app.remote.task.PanelListTask;
import app.remote.task.PanelUpdateTask;
import app.session.SessionManager;

import org.junit.Test;

import testing.AppTest;

/**
 * Panel sync, group and output commands and registration, through Panel.Sync and the panel frames,
 * against the stand-in, which also plays the panels.
 */
public class PanelSyncTest extends AppTest {

    /** Panel 101 of the owner, watched with its access code and the given PIN, as the panel tab does. */
    private static Panel watch(String pin) {
        Panel panel = login(OWNER, OWNER_PASSWORD).findDeviceById(PANEL_ID);
        panel.setAccount(new AccessCode(ACCESS_CODE));
        panel.setLogin(pin);
        panel.addListener(changed -> { });
        return panel;
    }

    private static Panel ready() {
        Panel panel = watch(PIN);
        await("the panel to be ready", () -> panel.getState() == Panel.State.Ready && panel.getGroups() != null);
        return panel;
    }

    private static Group group(Panel panel, int number) {
        for (Group group : panel.getGroups()) if (group.getGroupNumber() == number) return group;
        throw new AssertionError("no group " + number);
    }

    @Test
    public void panelGetsReadyWithDevicesFromStateRecords() {
        Panel panel = ready();
        assertEquals(2, panel.getGroups().size());
        assertEquals(3, panel.getZones().size());
        assertEquals(1, panel.getOutputs().size());
        assertTrue(panel.isPowerOk());
        Group house = group(panel, 1);
        // The open kitchen window may be bypassed but not forced: it waits to be bypassed.
        await("zone settings", () -> house.getPendingZones().size() == 1);
        panel.setSelectedGroup(house);
        await("group settings", () -> house.getArmingInfo().getExitTime() == 30);
    }

    @Test
    public void armShowsExitDelayThenArmedAndDisarmClearsIt() {
        Panel panel = ready();
        Group garage = group(panel, 2);
        garage.arm();
        await("the exit delay", garage::isArmedOnly);
        await("armed", () -> garage.getFlags() == 2);
        garage.fire();
        await("disarmed", () -> garage.getFlags() == 0);
        assertEquals(TaskState.Succeeded, panel.getLastFailure());
    }

    @Test
    public void armStayBypassesThePendingZone() {
        Panel panel = ready();
        Group house = group(panel, 1);
        await("zone settings", () -> house.getPendingZones().size() == 1);
        Device window = house.getPendingZones().iterator().next();
        house.disarmStay();
        await("armed stay", () -> house.getFlags() == (2 | 16));
        assertTrue(window.hasAnyFlag((short) 2));
        assertTrue(house.getPendingZones().isEmpty());
    }

    @Test
    public void outputSwitchesOnAndOff() {
        Panel panel = ready();
        Sensor lamp = panel.getOutputs().iterator().next();
        lamp.disarm();
        await("the output on", () -> lamp.isTampered() && panel.getState() == Panel.State.Ready);
        lamp.arm();
        await("the output off", () -> !lamp.isTampered() && panel.getState() == Panel.State.Ready);
    }

    @Test
    public void wrongPinEndsInAccessDenied() {
        Panel panel = watch("111111");
        await("access denied", () -> panel.getState() == Panel.State.AccessDenied);
    }

    @Test
    public void staleLockCodeIsRetriedWithTheNewOne() {
        Panel panel = ready();
        // Another phone asks for the panel's status, so the lock code this one holds is stale.
        Panel other = new Panel(PANEL_ID);
        other.setAccount(new AccessCode(ACCESS_CODE));
        other.setLogin(PIN);
        Outcome status = new Outcome();
        new PanelUpdateTask(null, status, other).run();
        assertEquals(TaskState.Succeeded, status.await());
        Group garage = group(panel, 2);
        garage.arm();
        await("armed", () -> garage.getFlags() == 2);
    }

    @Test
    public void registeredPanelJoinsTheAccount() {
        Panel loaded = registerPanel();
        Site user = SessionManager.instance.getUser();
        assertTrue(AccessCode.isValid(loaded.getAccount().toString()));
        // The list read again from the server still holds it.
        Outcome reload = new Outcome();
        new PanelListTask(reload, user).run();
        assertEquals(TaskState.Succeeded, reload.await());
        assertNotNull(user.findDeviceById(loaded.id));
        assertEquals("Panel " + loaded.id, loaded.getName());
    }
}
