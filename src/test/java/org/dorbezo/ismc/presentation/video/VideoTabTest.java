package org.dorbezo.ismc.presentation.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.tabs.TabLayout;

import app.session.SessionManager;

import org.dorbezo.ismc.R;
import org.dorbezo.ismc.presentation.MainActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import testing.AppTest;

/**
 * The Video tab from the app's start with saved credentials and panel 101's earlier activation, so
 * that the panel and its zones (Front door, Kitchen window, Garage door) are loaded.
 */
public class VideoTabTest extends AppTest {
    private ActivityController<MainActivity> main;

    private MainActivity openVideo() {
        main = start(1, OWNER, OWNER_PASSWORD, ACCESS_CODE, PIN);
        await("the panel's zones", () -> SessionManager.instance.getUser() != null && SessionManager.instance.getUser().getActiveDevice() != null
                && SessionManager.instance.getUser().getActiveDevice().getZones() != null);
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(2).select();
        await("the video tab", () -> main.get().findViewById(R.id.camera_list) != null);
        return main.get();
    }

    /** Back on the Video tab, which reads the cameras again. */
    private List<String> cameras() {
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.get().findViewById(R.id.camera_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.device_name_text));
        return names;
    }

    /** Opens the edit screen of the listed camera at the given row. */
    private <T extends Activity> T edit(int row, Class<T> screen) {
        ((ListView) main.get().findViewById(R.id.camera_list)).getChildAt(row).findViewById(R.id.edit_camera_action).performClick();
        return open(main.get(), screen);
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        T activity = follow(from, screen);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static Switch zone(Activity screen, int list, int row) {
        return ((ListView) screen.findViewById(list)).getChildAt(row).findViewById(R.id.zone_switch);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsThePanelsCamerasOrTheEmptyBlockWithTheAddChooser() {
        MainActivity screen = openVideo();
        assertTrue(screen.findViewById(R.id.cameras_empty_block).isShown());
        screen.findViewById(R.id.cameras_add_button).performClick();
        assertTrue(screen.findViewById(R.id.camera_choosing).isShown());
        screen.findViewById(R.id.hikvision_camera_add).performClick();
        open(screen, HikVisionCameraEdit.class);
        CameraRepository repository = new CameraRepository(screen);
        repository.save(new CameraInfo(-1, PANEL_ID, "VSTC000001AAAAA", "Porch", "admin", "888888", 2));
        repository.save(new CameraInfo(-1, 102, "VSTC000002BBBBB", "Other panel", "admin", "888888", 2));
        repository.close();
        assertEquals(List.of("Porch"), cameras());
        assertFalse(screen.findViewById(R.id.cameras_empty_block).isShown());
        screen.findViewById(R.id.add_camera_button).performClick();
        screen.findViewById(R.id.rtsp_camera_add_top).performClick();
        open(screen, RtspCameraEditActivity.class);
    }

    @Test
    public void p2pCameraIsAddedEditedWithItsQrCodeAndRemoved() throws Exception {
        MainActivity screen = openVideo();
        screen.findViewById(R.id.cameras_add_button).performClick();
        screen.findViewById(R.id.p2p_camera_add).performClick();
        ActivityCameraEdit add = open(screen, ActivityCameraEdit.class);
        assertEquals("p2pcam", text(add, R.id.camera_name_edit));
        type(add, R.id.camera_name_edit, "Porch");
        type(add, R.id.camera_uid_edit, "");
        add.findViewById(R.id.save_button).performClick();
        assertEquals("Fill in all fields", ShadowToast.getTextOfLatestToast());
        type(add, R.id.camera_uid_edit, "VSTC123456ABCDE");
        add.findViewById(R.id.high_quality_button).performClick();
        zone(add, R.id.zones_list, 1).performClick();
        add.findViewById(R.id.save_button).performClick();
        assertTrue(add.isFinishing());
        assertEquals(List.of("Porch"), cameras());

        ActivityCameraEdit edit = edit(0, ActivityCameraEdit.class);
        assertEquals("VSTC123456ABCDE", text(edit, R.id.camera_uid_edit));
        assertTrue(zone(edit, R.id.zones_list, 1).isChecked());
        // The QR button asks for the camera permission, then opens the reader.
        edit.findViewById(R.id.qr_reader_button).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        edit.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent scan = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ActivityQrDetector.class.getName(), scan.getComponent().getClassName());
        // The reader hands back the "ID" of a JSON code, or a plain code's text.
        assertEquals("VSTC999999ZZZZZ", scanned(scan, "{\"ID\":\"VSTC999999ZZZZZ\"}").getStringExtra("DEVICE_ID"));
        Intent result = scanned(scan, "VSTC-777777-YYYYY");
        shadowOf(edit).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("VSTC777777YYYYY", text(edit, R.id.camera_uid_edit));
        zone(edit, R.id.zones_list, 2).performClick();
        edit.findViewById(R.id.save_button).performClick();
        assertEquals(List.of("Porch"), cameras());

        edit = edit(0, ActivityCameraEdit.class);
        assertEquals("VSTC777777YYYYY", text(edit, R.id.camera_uid_edit));
        assertTrue(((ToggleButton) edit.findViewById(R.id.high_quality_button)).isChecked());
        assertTrue(zone(edit, R.id.zones_list, 1).isChecked() && zone(edit, R.id.zones_list, 2).isChecked());
        edit.findViewById(R.id.camera_remove_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertEquals(List.of(), cameras());
    }

    /** The QR reader's result for a code it detects. */
    @SuppressWarnings("unchecked")
    private static Intent scanned(Intent scan, String code) throws Exception {
        ActivityQrDetector reader = Robolectric.buildActivity(ActivityQrDetector.class, scan).setup().get();
        Field processor = ActivityQrDetector.class.getDeclaredField("detectionProcessor");
        processor.setAccessible(true);
        Barcode barcode = new Barcode();
        barcode.displayValue = code;
        SparseArray<Barcode> codes = new SparseArray<>();
        codes.put(0, barcode);
        ((Detector.Processor<Barcode>) processor.get(reader)).receiveDetections(new Detector.Detections<>(codes, new Frame.Metadata(), true));
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        return shadowOf(reader).getResultIntent();
    }

    @Test
    public void rtspCameraIsAddedAsALinkOrOnTheLinkFormEditedAndRemoved() {
        MainActivity screen = openVideo();
        screen.findViewById(R.id.cameras_add_button).performClick();
        screen.findViewById(R.id.rtsp_camera_add).performClick();
        RtspCameraEditActivity add = open(screen, RtspCameraEditActivity.class);
        type(add, R.id.rtsp_label_field, "Yard");
        for (String bad : new String[]{"http://cam.example.com/live", "rtsp://cam..example/live"}) {
            type(add, R.id.rtsp_link_formed, bad);
            add.findViewById(R.id.save_changes_active).performClick();
            assertEquals("Enter a valid RTSP link", ShadowToast.getTextOfLatestToast());
            assertFalse(add.isFinishing());
        }
        type(add, R.id.rtsp_link_formed, "rtsp://cam.example.com/live");
        add.findViewById(R.id.save_changes_active).performClick();
        assertTrue(add.isFinishing());

        // Built on the link form from its parts.
        screen.findViewById(R.id.add_camera_button).performClick();
        screen.findViewById(R.id.rtsp_camera_add_top).performClick();
        add = open(screen, RtspCameraEditActivity.class);
        type(add, R.id.rtsp_label_field, "Gate");
        add.findViewById(R.id.rtsp_link_configuration).performClick();
        ConfigurationRTSPLinkActivity form = open(add, ConfigurationRTSPLinkActivity.class);
        type(form, R.id.rtsp_ip_address, "192.168.1.20");
        type(form, R.id.rtsp_port_camera, "554");
        type(form, R.id.rtsp_auth_login, "admin");
        type(form, R.id.rtsp_auth_pwd, "secret");
        type(form, R.id.rtsp_additional_path, "stream1");
        form.findViewById(R.id.save_changes).performClick();
        add = open(form, RtspCameraEditActivity.class);
        assertEquals("rtsp://admin:secret@192.168.1.20:554/stream1", text(add, R.id.rtsp_link_formed));
        add.findViewById(R.id.save_changes_active).performClick();
        assertEquals(List.of("Yard", "Gate"), cameras());

        // Edited on the link form, and linked to a zone.
        RtspCameraEditActivity edit = edit(1, RtspCameraEditActivity.class);
        edit.findViewById(R.id.rtsp_link_configuration).performClick();
        form = open(edit, ConfigurationRTSPLinkActivity.class);
        assertEquals("554", text(form, R.id.rtsp_port_camera));
        type(form, R.id.rtsp_port_camera, "8554");
        form.findViewById(R.id.save_changes).performClick();
        edit = open(form, RtspCameraEditActivity.class);
        zone(edit, R.id.zones_list_rtsp, 0).performClick();
        edit.findViewById(R.id.save_changes_active).performClick();
        assertEquals(List.of("Yard", "Gate"), cameras());
        edit = edit(1, RtspCameraEditActivity.class);
        assertEquals("rtsp://admin:secret@192.168.1.20:8554/stream1", text(edit, R.id.rtsp_link_formed));
        assertTrue(zone(edit, R.id.zones_list_rtsp, 0).isChecked());
        // An edited link is checked as a new one is.
        type(edit, R.id.rtsp_link_formed, "http://192.168.1.20/stream1");
        edit.findViewById(R.id.save_changes_active).performClick();
        assertFalse(edit.isFinishing());
        edit.findViewById(R.id.rtsp_remove_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Yard"), cameras());
    }

    @Test
    public void rtspLinkOfAnyFormIsSavedWithItsHostPortAndLogin() {
        MainActivity screen = openVideo();
        String[][] links = {
                {"rtsp://10.0.0.5:554", "10.0.0.5 554 DEFAULT DEFAULT"},
                {"rtsp://10.0.0.5:554/live", "10.0.0.5 554 DEFAULT DEFAULT"},
                {"rtsp://admin@10.0.0.5:554/live", "10.0.0.5 554 admin DEFAULT"},
                {"rtsp://admin:pw@10.0.0.5:554", "10.0.0.5 554 admin pw"},
                {"rtsp://10.0.0.5:/live", "10.0.0.5 -1 DEFAULT DEFAULT"}};
        for (String[] link : links) {
            RtspCameraEditActivity add = Robolectric.buildActivity(RtspCameraEditActivity.class).setup().get();
            type(add, R.id.rtsp_label_field, "Yard");
            type(add, R.id.rtsp_link_formed, link[0]);
            add.findViewById(R.id.save_changes_active).performClick();
            assertTrue(link[0], add.isFinishing());
            CameraRepository repository = new CameraRepository(screen);
            List<CameraInfo> saved = repository.getCamerasOfPanel(PANEL_ID);
            repository.close();
            CameraInfo camera = saved.get(saved.size() - 1);
            assertEquals(link[0], link[1], camera.ipAddress + " " + camera.port + " " + camera.user + " " + camera.password);
        }
    }

    @Test
    public void hikVisionRecorderIsAddedEditedAndRemoved() {
        MainActivity screen = openVideo();
        screen.findViewById(R.id.cameras_add_button).performClick();
        screen.findViewById(R.id.hikvision_camera_add).performClick();
        HikVisionCameraEdit add = open(screen, HikVisionCameraEdit.class);
        type(add, R.id.name_hikvision, "Barn");
        type(add, R.id.hikvision_ip_address, "10.0.0.7");
        add.findViewById(R.id.save_changes_hikvision).performClick();
        assertEquals("Fill in all fields", ShadowToast.getTextOfLatestToast());
        type(add, R.id.hikvision_port_camera, "8000");
        type(add, R.id.hikvision_auth_login, "admin");
        type(add, R.id.hikvision_auth_pwd, "hik12345");
        add.findViewById(R.id.channel_set).performClick();
        pickChannel(3, DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", text(add, R.id.channel_set));
        add.findViewById(R.id.high_quality_hikvision).performClick();
        add.findViewById(R.id.save_changes_hikvision).performClick();
        assertTrue(add.isFinishing());
        assertEquals(List.of("Barn"), cameras());

        HikVisionCameraEdit edit = edit(0, HikVisionCameraEdit.class);
        assertEquals("8000", text(edit, R.id.hikvision_port_camera));
        assertEquals("3", text(edit, R.id.channel_set));
        // A look at the channel list that is cancelled keeps the channel.
        edit.findViewById(R.id.channel_set).performClick();
        pickChannel(5, DialogInterface.BUTTON_NEGATIVE);
        type(edit, R.id.hikvision_port_camera, "8001");
        zone(edit, R.id.zones_list_hikvision, 2).performClick();
        edit.findViewById(R.id.save_changes_hikvision).performClick();
        assertEquals(List.of("Barn"), cameras());
        CameraRepository repository = new CameraRepository(screen);
        CameraInfo saved = repository.getCamerasOfPanel(PANEL_ID).get(0);
        repository.close();
        assertEquals(8001, saved.port);
        assertEquals(3, saved.channel);
        assertEquals(1, saved.quality);
        edit = edit(0, HikVisionCameraEdit.class);
        assertTrue(zone(edit, R.id.zones_list_hikvision, 2).isChecked());
        edit.findViewById(R.id.hikvision_remove_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), cameras());
    }

    /** Turns the open channel dialog's picker to the given entry and answers it. */
    private static void pickChannel(int index, int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        picker.setValue(index);
        answer(button);
    }

    @Test
    public void tappingACameraPlaysItInTheViewerOrOffersToInstallIt() {
        MainActivity screen = openVideo();
        CameraRepository repository = new CameraRepository(screen);
        repository.save(new CameraInfo(-1, PANEL_ID, "VSTC123456ABCDE", "Porch", "admin", "888888", 1));
        repository.save(new CameraInfo(-1, PANEL_ID, "rtsp://cam.example.com/live", "Yard", "DEFAULT", "DEFAULT", "cam.example.com", -1, 0));
        repository.save(new CameraInfo(-1, PANEL_ID, "Barn", "admin", "hik12345", "10.0.0.7", 8000, 1, 3));
        repository.close();
        assertEquals(List.of("Porch", "Yard", "Barn"), cameras());
        ListView list = screen.findViewById(R.id.camera_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The video app is not installed. Install it?", shadowOf(offer).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=org.dorbezo.ismcv", shadowOf(screen).getNextStartedActivity().getDataString());

        PackageInfo viewer = new PackageInfo();
        viewer.packageName = "org.dorbezo.ismcv";
        viewer.applicationInfo = new ApplicationInfo();
        viewer.applicationInfo.packageName = viewer.packageName;
        shadowOf(screen.getPackageManager()).installPackage(viewer);
        // Extras by name, per type: P2P, RTSP, HikVision.
        String[] expected = {
                "EXTRA_CAMERA_DEVICE_ID=VSTC123456ABCDE EXTRA_CAMERA_PASSWORD=888888 EXTRA_CAMERA_QUALITY=1 EXTRA_CAMERA_USERNAME=admin typeOfCamera=0",
                "rtsp_link=rtsp://cam.example.com/live typeOfCamera=1",
                "channelCamera=3 ipAddress=10.0.0.7 loginCamera=admin passwordCamera=hik12345 portCamera=8000 qualityCamera=1 typeOfCamera=2"};
        for (int row = 0; row < 3; row++) {
            list.performItemClick(list.getChildAt(row), row, row);
            Intent play = shadowOf(screen).getNextStartedActivity();
            assertEquals("org.dorbezo.ismcv/.ActivityCameraPlay", play.getComponent().flattenToShortString());
            StringBuilder extras = new StringBuilder();
            for (String key : new TreeSet<>(play.getExtras().keySet())) extras.append(' ').append(key).append('=').append(play.getExtras().get(key));
            assertEquals(expected[row], extras.toString().trim());
        }
    }
}
