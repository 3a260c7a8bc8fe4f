/*
 * Tests the Account tab of MainActivity and the screens its settings rows open. Each test starts
 * from openAccountTab(), which stores a push token, starts the app logged in with a stored
 * activation and user code, waits for the panel to be Ready and selects the fourth tab. The
 * helpers find shown views by their text, climb from a title up to its RecyclerView row, and read
 * panel 101 from the CloudServer state so that the tests can check what the app changed on the
 * server. dialog() waits for the latest showing dialog with a given message. openAccountTab, row
 * and serverPanel are public and are also called from PushNotificationsServiceTest.
 */
package org.dorbezo.ismc.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.codec.TaskManager.TaskState;
import app.panel.Panel;
import app.remote.task.NamedDataTask;
import app.session.SessionManager;

import com.google.android.material.tabs.TabLayout;

import org.dorbezo.ismc.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.CloudServer;
import testing.AppTest;

/** The Account tab and the screens its settings list opens, from the app's start as owner1. */
@Config(qualifiers = "h1500dp")
public class AccountTabTest extends AppTest {
    /**
     * This token is stored before the app starts, so the server keys subscriptions by it.
     */
    static final String TOKEN = "phone-token-1";

    /**
     * Starts the app as a phone would after owner1 logged in and activated panel 101 (stored login,
     * activation, user code and push token), waits for the panel, and opens the Account tab.
     */
    public static MainActivity openAccountTab() {
        // The token has to be in place before start(), because the arm and disarm subscription
        // later sends it.
        new PanelPreferences(RuntimeEnvironment.getApplication()).setPhoneToken(TOKEN);
        // Starts MainActivity with the stored login, access code and PIN; get() returns the
        // activity.
        MainActivity main = start(1, OWNER, OWNER_PASSWORD, ACCESS_CODE, PIN).get();
        // The tab is opened only once the panel is Ready.
        await("the panel to be ready", () -> panel() != null && panel().getState() == Panel.State.Ready);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        // Waits until Log out is shown and Share access is enabled, so the rows can be clicked.
        await("the settings list", () -> find(main, "Log out") != null && find(main, "Share access").isEnabled());
        return main;
    }

    static Panel panel() {
        // Returns null while no user is logged in, so awaits can poll it from the very start.
        return SessionManager.instance.getUser() == null ? null : SessionManager.instance.getUser().getActiveDevice();
    }

    /**
     * Collects the texts of shown TextViews depth first, with a parent before its children. Empty
     * texts count too, which is where the blank entries in the list test come from.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The shown text view with this text, or null. */
    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Searches depth first. The loop stops at the first match, so when two views have the same
     * text, the one reached first in the tree wins. Views that are not shown are skipped.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        TextView found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** The settings list's row with this title. */
    public static View row(Activity activity, String title) {
        View row = find(activity, title);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** Panel 101 as the stand-in holds it now. */
    public static JSONObject serverPanel() throws Exception {
        // Reads the live server state and returns null when no panel has PANEL_ID.
        JSONArray panels = CloudServer.state().getJSONArray("Panels");
        for (int i = 0; i < panels.length(); i++) {
            if (panels.getJSONObject(i).getInt("Id") == PANEL_ID) return panels.getJSONObject(i);
        }
        return null;
    }

    static AlertDialog dialog(String message) {
        // Only the latest dialog is checked, and its message must equal the text exactly.
        await("a dialog saying " + message, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void accountTabShowsLoginAndSettingsList() {
        // The picked panel's name shows for an account with several panels.
        registerPanel();
        // With a second panel registered, the name of the picked panel is shown.
        MainActivity main = openAccountTab();
        assertEquals(OWNER, ((TextView) main.findViewById(R.id.account_name_text)).getText().toString());
        assertEquals("Country house", ((TextView) main.findViewById(R.id.panel_name_text)).getText().toString());
        assertTrue(main.findViewById(R.id.panel_name_text).isShown());
        // Each empty string follows a row that has a switch: Arm and disarm notifications, then
        // Vibrate.
        List<String> texts = texts(main.findViewById(R.id.preferences_fragment));
        // The contract number is the panel's account (4101), in hex.
        assertEquals(List.of("Contract number", "1005", "Panel settings", "Update", "User code", "Set", "Share access", "Block access",
                "Outputs", "Arm and disarm notifications", "", "Notification sound", "Vibrate", "", "Log out"), texts);
        assertTrue(row(main, "Block access").isEnabled() && row(main, "Outputs").isEnabled());
    }

    @Test
    public void panelSettingsUpdateDowngradeAndBalanceCheck() throws Exception {
        // An earlier update from 2.0.0 left its rollback.
        PanelPreferences preferences = new PanelPreferences(RuntimeEnvironment.getApplication());
        // The rollback version and its FTP path are stored for user id 1 and this panel, so the
        // settings screen offers a downgrade to 2.0.0.
        preferences.setRollbackVersion(1, PANEL_ID, "2.0.0");
        preferences.setRollbackFtp(1, PANEL_ID, "ftp://fw.example/2.0.0.bin");
        MainActivity main = openAccountTab();
        row(main, "Panel settings").performClick();
        // 2.1.0 is the panel's current version; once it appears, the settings screen has loaded.
        await("the panel settings", () -> find(main, "2.1.0") != null);
        assertEquals("00:00:01:34:3A:A5", ((TextView) main.findViewById(R.id.serial_number)).getText().toString());
        assertNotNull(((ImageView) main.findViewById(R.id.device_image)).getDrawable());

        assertNotNull(find(main, "Roll back to version 2.0.0"));
        main.findViewById(R.id.downgrade_firmware).performClick();
        // The same confirmation dialog comes before both the downgrade and the upgrade.
        dialog("A firmware update is ready. Install it?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the update post its progress before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.downgrade_firmware_progress).isShown());
        // This dialog is closed so that the next one becomes the latest.
        dialog("Firmware update started").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("fw.example/2.0.0.bin", serverPanel().getString("Firmware"));

        assertNotNull(find(main, "Update to version 2.2.0"));
        main.findViewById(R.id.upgrade_firmware).performClick();
        dialog("A firmware update is ready. Install it?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.upgrade_firmware_progress).isShown());
        dialog("Firmware update started");
        assertEquals("fw.example/2.2.0.bin", serverPanel().getString("Firmware"));
        // After the upgrade, the version it left behind, 2.1.0, becomes the new rollback.
        assertEquals("2.1.0", preferences.getRollbackVersion(1, PANEL_ID));

        // The USSD command and reply patterns are hidden, so the check ends with the balance unknown.
        main.findViewById(R.id.panel_gsm_balance).performClick();
        assertTrue(main.findViewById(R.id.panel_gsm_balance_checking_progress).isShown());
        await("the balance check to end", () -> !main.findViewById(R.id.panel_gsm_balance_checking_progress).isShown());
        assertNotNull(find(main, "Check SIM balance"));
        assertFalse(panel().getGsmBalance().isKnown());
    }

    @Test
    public void shareAccessGivesALoginAccessAndShowsTheCode() throws Exception {
        MainActivity main = openAccountTab();
        Outcome deny = new Outcome();
        // The task runs directly, and Outcome.await() returns its end state.
        new NamedDataTask(deny, panel(), GUEST).run();
        assertEquals(TaskState.Succeeded, deny.await());
        row(main, "Share access").performClick();
        PanelShareActivity share = follow(main, PanelShareActivity.class);
        EditText login = share.findViewById(R.id.panel_share_login);
        // An unknown login is tried first and refused, then the real login is shared.
        login.setText("nobody9");
        share.findViewById(R.id.share_button).performClick();
        await("the error", () -> find(share, "Unknown user login") != null);
        login.setText(GUEST);
        share.findViewById(R.id.share_button).performClick();
        await("the access code", () -> share.findViewById(R.id.qr_group).isShown());
        // The code is shown as four groups of three digits, separated by two spaces.
        assertEquals("370  512  846  131", ((TextView) share.findViewById(R.id.activation_code)).getText().toString());
        assertTrue(((BitmapDrawable) ((ImageView) share.findViewById(R.id.qr_image)).getDrawable()).getBitmap().getWidth() > 0);
        // The server panel's Shared list then holds exactly GUEST.
        assertEquals("[\"" + GUEST + "\"]", serverPanel().getJSONArray("Shared").toString());
    }

    @Test
    public void blockAccessListsLoginsAndBlocksOne() throws Exception {
        MainActivity main = openAccountTab();
        row(main, "Block access").performClick();
        PanelBlockAccessActivity block = follow(main, PanelBlockAccessActivity.class);
        await("the logins", () -> find(block, GUEST) != null);
        assertFalse(block.findViewById(R.id.empty_block_user_list_empty).isShown());
        ((ListView) block.findViewById(R.id.panel_share_login_list)).getChildAt(0).findViewById(R.id.panel_block_login_icon).performClick();
        await("the empty list", () -> block.findViewById(R.id.empty_block_user_list_empty).isShown());
        assertNull(find(block, GUEST));
        assertEquals("[]", serverPanel().getJSONArray("Shared").toString());
    }

    @Test
    public void outputsAreListedAndSwitchedByATap() throws Exception {
        MainActivity main = openAccountTab();
        row(main, "Outputs").performClick();
        PeripheryActivity outputs = follow(main, PeripheryActivity.class);
        await("the outputs", () -> find(outputs, "Gate lamp") != null);
        ImageView icon = outputs.findViewById(R.id.panel_output_listitem_icon);
        // getCreatedFromResId gives the drawable resource the image was made from.
        assertEquals(R.drawable.icon_state_output_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertTrue(outputs.findViewById(R.id.panel_output_listitem_progress).isShown());
        // outputIcon looks the icon up again on every poll instead of reusing icon.
        await("the output on", () -> outputIcon(outputs, R.drawable.icon_state_output_on));
        JSONArray devices = serverPanel().getJSONArray("Devices");
        // The sixth server device is the output, and bit 2 of its Flags is set once it is on.
        assertEquals("Gate lamp", devices.getJSONObject(5).getString("Name"));
        assertEquals(2, devices.getJSONObject(5).getInt("Flags") & 2);
        // Another tap, once the panel is ready again, switches it off.
        await("the panel ready", () -> panel().getState() == Panel.State.Ready);
        outputs.findViewById(R.id.panel_output_listitem_icon).performClick();
        await("the output off", () -> outputIcon(outputs, R.drawable.icon_state_output_off));
    }

    /** Whether the outputs screen shows its output's icon drawn from this drawable. */
    private static boolean outputIcon(PeripheryActivity outputs, int drawable) {
        View icon = outputs.findViewById(R.id.panel_output_listitem_icon);
        return icon.isShown() && shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId() == drawable;
    }

    @Test
    public void armDisarmNotificationsSwitchSubscribesThisPhone() throws Exception {
        MainActivity main = openAccountTab();
        CheckBox box = row(main, "Arm and disarm notifications").findViewById(android.R.id.checkbox);
        // The box starts unchecked because the token is not subscribed yet.
        assertFalse(box.isChecked());
        box.performClick();
        // A progress indicator is shown in the row while the request runs.
        assertTrue(row(main, "Arm and disarm notifications").findViewById(R.id.checkbox_progress).isShown());
        await("the subscription", () -> box.isShown() && box.isChecked());
        // Tokens maps this phone's token to the login that subscribed it.
        assertEquals(OWNER, serverPanel().getJSONObject("Tokens").getString(TOKEN));
        box.performClick();
        await("the unsubscription", () -> box.isShown() && !box.isChecked());
        assertFalse(serverPanel().getJSONObject("Tokens").has(TOKEN));
    }

    @Test
    public void ringtonePickedIsStoredSilenceIncluded() {
        MainActivity main = openAccountTab();
        PanelPreferences preferences = new PanelPreferences(main);
        // The null pass picks silence, and the stored ringtone must then read back as null.
        for (Uri picked : new Uri[]{Uri.parse("content://media/internal/audio/media/7"), null}) {
            row(main, "Notification sound").performClick();
            Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
            // Answers the picker's request with the picked URI, the way the ringtone picker
            // returns it.
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
            assertEquals(picked, preferences.getNotificationRingtone());
        }
    }

    @Test
    public void logOutReturnsToTheLoginScreen() {
        MainActivity main = openAccountTab();
        row(main, "Log out").performClick();
        // Logging out finishes MainActivity and starts LoginActivity.
        assertTrue(main.isFinishing());
        assertTrue(follow(main, LoginActivity.class).findViewById(R.id.signin_button).isShown());
    }
}
