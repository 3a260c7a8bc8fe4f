package app.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.codec.TaskManager.TaskState;
import app.remote.task.PanelUpdateTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

import standin.CloudServer;
import testing.AppTest;

/**
 * Panel sync through Panel.Sync and the panel frames, against the stand-in, which also plays the
 * panels: a lock code gone stale is retried with the new one; power and zone types as read.
 */
public class PanelSyncTest extends AppTest {

    /** Panel 101 of the owner, watched with its access code and PIN as the panel tab does, once ready. */
    private static Panel ready() {
        Panel panel = login(OWNER, OWNER_PASSWORD).findDeviceById(PANEL_ID);
        panel.setAccount(new AccessCode(ACCESS_CODE));
        panel.setLogin(PIN);
        panel.addListener(changed -> { });
        await("the panel to be ready", () -> panel.getState() == Panel.State.Ready && panel.getGroups() != null);
        return panel;
    }

    private static Group group(Panel panel, int number) {
        for (Group group : panel.getGroups()) if (group.getGroupNumber() == number) return group;
        throw new AssertionError("no group " + number);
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
    public void powerAndZoneTypesAreReadFromThePanelsState() throws JSONException {
        JSONArray devices = CloudServer.state().getJSONArray("Panels").getJSONObject(0).getJSONArray("Devices");
        devices.getJSONObject(3).put("ZoneType", "");
        Panel panel = ready();
        assertTrue(panel.isPowerOk());
        // The monitored kitchen window's settings, whose zone type the panel leaves empty.
        Zone[] kitchen = {null};
        await("the zone's settings", () -> {
            for (Zone zone : panel.getZones()) if (zone.getSettings().isAllowBypass()) kitchen[0] = zone;
            return kitchen[0] != null;
        });
        assertEquals(Zone.ZoneType.Unknown, kitchen[0].getSettings().getZoneType());
        devices.getJSONObject(6).put("Flags", 8).put("Updated", System.currentTimeMillis());
        await("the mains failure", () -> !panel.isPowerOk());
    }
}
