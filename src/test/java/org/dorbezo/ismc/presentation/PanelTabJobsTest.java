package org.dorbezo.ismc.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import app.panel.Panel;
import app.session.SessionManager;

import org.dorbezo.ismc.R;
import org.dorbezo.ismc.presentation.history.HistoryFragment;
import org.dorbezo.ismc.presentation.video.CameraDatabase;
import org.dorbezo.ismc.presentation.video.CameraInfo;
import org.dorbezo.ismc.presentation.video.CameraRepository;
import org.dorbezo.ismc.presentation.video.VideoPageFragment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.CloudServer;
import testing.AppTest;

/** The main screen and its Panel tab, from the app's start with a kept login, against the stand-in's panel 101. */
public class PanelTabJobsTest extends AppTest {
    /** Device indexes of panel 101 on the stand-in (stubs/seed.json). */
    static final int HOUSE = 0, GARAGE = 1, FRONT_DOOR = 2, KITCHEN_WINDOW = 3;
    /** The groups' names; their pages come in this order too. */
    static final String[] GROUPS = {"House", "Garage"};

    static MainActivity startReady() {
        MainActivity main = start(1, OWNER, OWNER_PASSWORD, ACCESS_CODE, PIN).get();
        page(main, "Garage");
        return main;
    }

    /** The Panel tab's page of the named group, once it is shown. */
    static View page(MainActivity main, String group) {
        View[] page = {null};
        await("the page of " + group, () -> (page[0] = find(main.findViewById(R.id.panel_group_pager), R.id.panel_group_caption, group)) != null);
        return (View) page[0].getParent();
    }

    /** Swipes the Panel tab to the group's page, as a user does before using its slider, and returns the page. */
    static View show(MainActivity main, int group) {
        ((PanelStateView) main.findViewById(R.id.panel_group_pager)).setCurrentItem(group);
        return page(main, GROUPS[group]);
    }

    /** The shown view with the id and the text, within the given one. */
    static View find(View view, int id, String text) {
        if (view != null && view.getId() == id && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) return found;
        }
        return null;
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Drags the page's slider thumb with a finger to its left (-1) or right (1) end and lets go. */
    static void drag(View page, int direction) {
        slide(page, MotionEvent.ACTION_UP, 2 * direction);
    }

    /** Moves a finger on the page's thumb by these parts of the track in turn, then ends the gesture with the given action. */
    static void slide(View page, int end, float... moves) {
        View thumb = page.findViewById(R.id.thumb);
        float track = page.findViewById(R.id.thumb_right_position_marker).getX() - page.findViewById(R.id.thumb_left_position_marker).getX();
        long time = SystemClock.uptimeMillis();
        float x = 1000;
        thumb.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int m = 0; m < moves.length; m++) {
            // The labels follow the thumb a frame after it.
            if (m > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            float from = thumb.getX();
            thumb.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x = 1000 + track * moves[m], 10, 0));
            // The thumb follows the finger on the next frame.
            for (int i = 0; i < 20 && thumb.getX() == from; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            }
        }
        thumb.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, end, x, 10, 0));
    }

    /** Whether the page shows its group armed, past the exit delay's countdown. */
    static boolean armed(View page) {
        return text(page, R.id.panel_group_state_caption).equals("Armed") && !page.findViewById(R.id.thumb_progress_text).isShown();
    }

    /** A device of panel 101 as the stand-in holds it. */
    static JSONObject device(int index) {
        try {
            return CloudServer.state().getJSONArray("Panels").getJSONObject(0).getJSONArray("Devices").getJSONObject(index);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static int flags(int index) {
        return device(index).optInt("Flags");
    }

    @Test
    public void tabsSwitchTheScreenAndBackReturnsToThePanelTab() {
        MainActivity main = startReady();
        TabLayout tabs = main.findViewById(R.id.tabs);
        Class<?>[] shown = {PanelFragment.class, HistoryFragment.class, VideoPageFragment.class, AccountInfoFragment.class};
        for (int tab : new int[]{1, 2, 3, 0, 3}) {
            tabs.getTabAt(tab).select();
            await("tab " + tab, () -> shown[tab].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)));
        }
        main.onBackPressed();
        await("the Panel tab", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PanelFragment);
        assertEquals(0, tabs.getSelectedTabPosition());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void panelTabShowsThePickedPanelsGroupsLive() throws JSONException {
        // A second panel of the owner, "Town flat", with its House armed.
        JSONArray panels = CloudServer.state().getJSONArray("Panels");
        JSONObject flat = new JSONObject(panels.getJSONObject(0).toString()).put("Id", 102).put("Name", "Town flat");
        flat.getJSONArray("Devices").getJSONObject(HOUSE).put("Flags", 2);
        panels.put(flat);
        new PanelPreferences(RuntimeEnvironment.getApplication()).setActivationCode(1, 102, ACCESS_CODE);
        new PanelPreferences(RuntimeEnvironment.getApplication()).setUserCode(1, 102, PIN);
        MainActivity main = startReady();
        View house = page(main, "House");
        assertEquals("Disarmed", text(house, R.id.panel_group_state_caption));
        assertEquals("Kitchen window: violated", text(house, R.id.details_item_text));
        // The panel changes on the stand-in: the page follows.
        device(GARAGE).put("Flags", 2);
        await("the Garage page armed", () -> text(page(main, "Garage"), R.id.panel_group_state_caption).equals("Armed"));
        Spinner panelsSpinner = main.findViewById(R.id.panel_title_spinner);
        assertTrue(panelsSpinner.isShown());
        assertEquals(2, panelsSpinner.getCount());
        panelsSpinner.setSelection(1);
        await("the other panel's pages", () -> text(page(main, "House"), R.id.panel_group_state_caption).equals("Armed"));
        assertEquals("Town flat", ((Panel) panelsSpinner.getSelectedItem()).getName());
    }

    @Test
    public void sliderArmsAndDisarms() {
        MainActivity main = startReady();
        drag(show(main, GARAGE), 1);
        await("the exit delay on the stand-in", () -> flags(GARAGE) == 0x300);
        await("the exit countdown", () -> page(main, "Garage").findViewById(R.id.thumb_progress_text).isShown());
        assertEquals("Armed", text(page(main, "Garage"), R.id.panel_group_state_caption));
        await("armed on the stand-in", () -> flags(GARAGE) == 2);
        await("the armed slider", () -> armed(page(main, "Garage")) && text(page(main, "Garage"), R.id.right_state_status_text).equals("Disarm"));
        drag(page(main, "Garage"), -1);
        await("disarmed on the stand-in", () -> flags(GARAGE) == 0);
        await("the page disarmed", () -> text(page(main, "Garage"), R.id.panel_group_state_caption).equals("Disarmed"));
    }

    @Test
    public void sliderArmsStayWhereTheGroupAllowsIt() throws JSONException {
        device(KITCHEN_WINDOW).put("Flags", 0);
        MainActivity main = startReady();
        drag(show(main, HOUSE), -1);
        await("armed stay on the stand-in", () -> flags(HOUSE) == (2 | 16));
        await("the armed stay slider", () -> text(page(main, "House"), R.id.left_state_status_text).equals("Disarm"));
        assertEquals("Armed", text(page(main, "House"), R.id.panel_group_state_caption));
        // The Garage allows no arming stay: once its settings are read, its left end sends nothing.
        View garage = show(main, GARAGE);
        await("the Garage's settings", () -> SessionManager.instance.getUser().getActiveDevice().getSelectedGroup().getArmingInfo().getExitTime() == 15);
        drag(garage, -1);
        await("the slider back in the middle", () -> garage.findViewById(R.id.thumb).getX() == garage.findViewById(R.id.thumb_center_position_marker).getX());
        assertEquals(0, flags(GARAGE));
    }

    @Test
    public void pendingZoneIsBypassedOnConfirmThenArmed() {
        MainActivity main = startReady();
        for (int direction : new int[]{1, -1}) {
            View house = show(main, HOUSE);
            drag(house, direction);
            await("the bypass board", () -> house.findViewById(R.id.panel_group_details_button).isShown());
            assertEquals("These zones will be bypassed:", text(house, R.id.panel_group_details_text));
            assertEquals("Kitchen window: violated", text(house, R.id.details_item_text));
            assertEquals(0, flags(HOUSE));
            house.findViewById(R.id.panel_group_details_button).performClick();
            // Away for the right end, stay for the left one; the open window is bypassed either way.
            int armed = direction > 0 ? 2 : 2 | 16;
            await("armed on the stand-in", () -> flags(HOUSE) == armed);
            assertEquals(16 | 2, flags(KITCHEN_WINDOW));
            await("the page armed", () -> armed(page(main, "House")));
            drag(page(main, "House"), -direction);
            await("disarmed on the stand-in", () -> flags(HOUSE) == 0 && flags(KITCHEN_WINDOW) == 16);
            await("the page disarmed", () -> text(page(main, "House"), R.id.panel_group_state_caption).equals("Disarmed"));
        }
    }

    @Test
    public void sliderTimeoutResetsTheSliderAndRedrawsTheGroup() {
        MainActivity main = startReady();
        View house = show(main, HOUSE);
        View thumb = house.findViewById(R.id.thumb), middle = house.findViewById(R.id.thumb_center_position_marker);
        drag(house, 1);
        await("the bypass board", () -> house.findViewById(R.id.panel_group_details_button).isShown());
        assertTrue(house.findViewById(R.id.thumb_progress).isShown());
        // Nothing answers for 15 s: the slider goes back, and the page shows the group as it is.
        await("the timeout", () -> thumb.getX() == middle.getX() && !house.findViewById(R.id.panel_group_details_button).isShown());
        assertFalse(house.findViewById(R.id.thumb_progress).isShown());
        assertEquals("Kitchen window: violated", text(house, R.id.details_item_text));
        assertEquals(0, flags(HOUSE));
    }

    @Test
    public void sliderLetGoOfMidGestureAndInTheExitDelay() throws JSONException {
        MainActivity main = startReady();
        View garage = show(main, GARAGE);
        View thumb = garage.findViewById(R.id.thumb), middle = garage.findViewById(R.id.thumb_center_position_marker);
        await("the Garage's settings", () -> SessionManager.instance.getUser().getActiveDevice().getSelectedGroup().getArmingInfo().getExitTime() == 15);
        // A parent takes the gesture over on its way to the right end: the thumb goes back, and nothing is sent.
        slide(garage, MotionEvent.ACTION_CANCEL, 0.3f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(middle.getX(), thumb.getX(), 0);
        assertEquals(0, flags(GARAGE));
        // In the exit delay, held on the stand-in, the finger goes past the middle and back: only the arm label shows.
        drag(garage, 1);
        await("the exit countdown", () -> garage.findViewById(R.id.thumb_progress_text).isShown());
        device(GARAGE).put("Delay", 1000);
        slide(garage, MotionEvent.ACTION_UP, -0.7f, -0.2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertFalse(garage.findViewById(R.id.left_state_status_text).isShown());
        assertEquals("Arm", text(garage, R.id.right_state_status_text));
        // Another tab takes the Panel tab's place: the countdown ring stops with it.
        ProgressBar ring = garage.findViewById(R.id.thumb_progress);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        await("the History tab", () -> !ring.isAttachedToWindow());
        int left = ring.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(left, ring.getProgress());
    }

    /** The Panel tab's main button, once it offers the action. */
    static View mainButton(MainActivity main, String action) {
        View[] button = {null};
        await("the " + action + " button", () -> (button[0] = find(main.findViewById(R.id.panel_group_pager), R.id.main_action_button, action)) != null);
        return button[0];
    }

    @Test
    public void mainButtonOpensTheScreenForThePanelsState() throws Exception {
        // No access code yet: the owner activates the panel, a login it is shared with claims it.
        MainActivity main = start(1, OWNER, OWNER_PASSWORD, null, null).get();
        mainButton(main, "Activate panel").performClick();
        follow(main, PanelActivateActivity.class);
        resetApp();
        main = start(2, GUEST, GUEST_PASSWORD, null, null).get();
        mainButton(main, "Activate panel").performClick();
        follow(main, PanelAssignActivity.class);
        // The saved password is refused: sign in.
        resetApp();
        main = start(1, OWNER, "secret0", null, null).get();
        mainButton(main, "Sign in").performClick();
        follow(main, LoginActivity.class);
    }

    @Test
    public void retryLogsInAgainOnceTheConnectionIsBack() throws JSONException {
        MainActivity main = startReady();
        CloudServer.state().put("Offline", true);
        View retry = mainButton(main, "Retry");
        assertEquals("No connection", text(page(main, "House"), R.id.panel_group_state_caption));
        CloudServer.state().put("Offline", false);
        retry.performClick();
        await("the group shown again", () -> !retry.isShown() && text(page(main, "House"), R.id.panel_group_state_caption).equals("Disarmed"));
    }

    @Test
    public void alarmsVideoButtonOpensTheZonesCamera() throws JSONException {
        // A camera watching the front door (zone id 3 on the panel), as the camera edit screen saves it.
        CameraInfo camera = new CameraInfo(-1, PANEL_ID, "VSTA-000001-ABCDE", "Hall", "admin", "888888", 2);
        CameraRepository cameras = new CameraRepository(RuntimeEnvironment.getApplication());
        cameras.save(camera);
        cameras.close();
        CameraDatabase zones = new CameraDatabase(RuntimeEnvironment.getApplication()).open();
        zones.insertZone(FRONT_DOOR + 1, camera.id);
        zones.close();
        MainActivity main = startReady();
        // The front door raises an alarm in the House.
        device(FRONT_DOOR).put("Flags", 4);
        device(HOUSE).put("Flags", 4);
        View[] video = {null};
        await("the video button", () -> (video[0] = find(page(main, "House"), R.id.panel_group_details_button, "Show video")) != null);
        assertEquals("Alarm", text(page(main, "House"), R.id.panel_group_state_caption));
        // Without the viewer app: the offer to install it.
        video[0].performClick();
        assertEquals("The video app is not installed. Install it?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        PackageInfo viewer = new PackageInfo();
        viewer.packageName = "org.dorbezo.ismcv";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(viewer);
        video[0].performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("org.dorbezo.ismcv.ActivityCameraPlay", play.getComponent().getClassName());
        assertEquals("VSTA-000001-ABCDE", play.getStringExtra("EXTRA_CAMERA_DEVICE_ID"));
    }
}
