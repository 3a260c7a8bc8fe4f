/*
 * Walks the panel activation flows through the app's screens. These are an owner activating a new
 * panel with the key the app shows, a guest claiming a shared panel by a typed or scanned code,
 * and the failures around them. Each flow signs up or logs in through the LoginJobsTest helpers,
 * then moves from screen to screen with follow(), which reads the activity the previous screen
 * started. The claim tests share startScanner() and finishClaim(). finishClaim() goes through the
 * PIN screen, the success screen and a new login, then checks the guest's active panel, its stored
 * activation code and the panel account. Failed claims are produced by editing the CloudServer
 * state in place.
 */
package org.dorbezo.ismc.presentation;

import static org.dorbezo.ismc.presentation.LoginJobsTest.launch;
import static org.dorbezo.ismc.presentation.LoginJobsTest.logIn;
import static org.dorbezo.ismc.presentation.LoginJobsTest.shown;
import static org.dorbezo.ismc.presentation.LoginJobsTest.signUp;
import static org.dorbezo.ismc.presentation.LoginJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.codec.TaskManager;
import app.panel.Panel;
import app.panel.Site;
import app.remote.task.LoginTask;
import app.session.SessionManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.dorbezo.ismc.R;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CloudServer;
import testing.AppTest;

/** Issue 9: activating a panel as its owner, claiming a shared panel by its code. */
public class ActivationJobsTest extends AppTest {

    /** Logs in and presses the Panel tab's activate button; returns the screen it opens. */
    private static <T extends Activity> T activateFromThePanelTab(String login, String password, Class<T> expected) {
        // launch opens the login screen, and logIn returns the MainActivity it reaches.
        MainActivity main = logIn(launch(null, LoginActivity.class), login, password);
        await("the activate button", () -> shown(main).contains("Activate panel"));
        find(main.getWindow().getDecorView(), "Activate panel").performClick();
        return follow(main, expected);
    }

    private static View find(View view, String text) {
        // Unlike AccountTabTest.find, this returns any View and compares with contentEquals, so
        // texts that are not Strings also match.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Types the seed PIN on the PIN screen and returns the activation success screen it opens. */
    private static PanelActivationSuccessActivity enterPin(PanelUserCodeActivity pin, int launchMode) {
        // Fails early if the PIN screen was opened in the other mode; the callers pass 0 after an
        // owner activation and 1 after a claim.
        assertEquals(launchMode, pin.getIntent().getIntExtra("LAUNCH_MODE", -1));
        ViewGroup digits = pin.findViewById(R.id.panel_user_code_pin_view);
        // Types one digit into each child field of the PIN view, in order.
        for (int i = 0; i < PIN.length(); i++) ((EditText) digits.getChildAt(i)).setText(PIN.substring(i, i + 1));
        pin.findViewById(R.id.panel_user_code_apply).performClick();
        // Waits until applying the PIN has started the next activity, so that follow can read it.
        await("the success screen", () -> shadowOf(pin).peekNextStartedActivity() != null);
        return follow(pin, PanelActivationSuccessActivity.class);
    }

    /**
     * Types the code in the manual entry dialog (the detector is not operational here) a character at
     * a time, as a keyboard does, so that the field's filters run, and applies it.
     */
    private static void typeCode(PanelAssignActivity assign, String code) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Checks that this is the manual entry dialog before typing into it.
        assertEquals(assign.getString(R.string.entering_code_manually), shadowOf(dialog).getMessage().toString());
        EditText field = dialog.findViewById(R.id.activation_code);
        for (char c : code.toCharArray()) field.getText().append(c);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The claim screen of guest2, with the scanner started (the camera permission granted). */
    private static PanelAssignActivity startScanner() {
        // The permission is granted before the screen opens, so the scanner starts without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PanelAssignActivity assign = activateFromThePanelTab(GUEST, GUEST_PASSWORD, PanelAssignActivity.class);
        // The scanning button is enabled once the list of panels has been read.
        await("the panel list", () -> assign.findViewById(R.id.scanning_button).isEnabled());
        assign.findViewById(R.id.scanning_button).performClick();
        return assign;
    }

    /** From a claim that succeeded: the PIN screen, the success screen, the login and the main screen with the panel. */
    private static void finishClaim(PanelAssignActivity assign) {
        await("the PIN screen", () -> shadowOf(assign).peekNextStartedActivity() != null);
        // The claim screen finishes itself as it opens the PIN screen.
        assertTrue(assign.isFinishing());
        PanelActivationSuccessActivity success = enterPin(follow(assign, PanelUserCodeActivity.class), 1);
        assertTrue(success.findViewById(R.id.phone_icon).isShown());
        success.findViewById(R.id.enter_to_app_button).performClick();
        // guest2 keeps no password: the login screen comes first.
        logIn(follow(success, LoginActivity.class), GUEST, GUEST_PASSWORD);
        Site guest = SessionManager.instance.getUser();
        assertEquals(PANEL_ID, guest.getActiveDevice().id);
        // The activation code is stored per user and panel, and it equals the panel's account
        // written as a decimal string.
        assertEquals(ACCESS_CODE, new PanelPreferences(assign).getActivationCode(guest.id, PANEL_ID));
        assertEquals(ACCESS_CODE, String.valueOf(guest.getActiveDevice().getAccount()));
    }

    @Test
    public void ownerActivatesANewPanel() {
        // signUp returns the screen that chooses between owner mode and claim mode.
        PanelActivateModeActivity mode = signUp("newowner");
        mode.findViewById(R.id.activation_owner_mode_button).performClick();
        PanelActivateActivity activate = follow(mode, PanelActivateActivity.class);
        await("the key", () -> text(activate, R.id.panel_encryption_key).length() > 0);
        String key = text(activate, R.id.panel_encryption_key);
        // The key is four groups of three digits, separated by two spaces.
        assertTrue(key, key.matches("\\d{3}  \\d{3}  \\d{3}  \\d{3}"));
        await("the success message", () -> shown(activate).contains("Panel activated"));
        await("the PIN screen", () -> shadowOf(activate).peekNextStartedActivity() != null);
        PanelActivationSuccessActivity success = enterPin(follow(activate, PanelUserCodeActivity.class), 0);
        assertTrue(success.findViewById(R.id.maks_phone_icon).isShown());
        success.findViewById(R.id.enter_to_app_button).performClick();
        follow(success, MainActivity.class);
        await("the new panel", () -> SessionManager.instance.getUser() != null && SessionManager.instance.getUser().getActiveDevice() != null);
        Panel panel = SessionManager.instance.getUser().getActiveDevice();
        // The new panel gets id 102 and the name Panel 102.
        assertEquals("Panel 102", panel.getName());
        // The panel's account equals the shown key with its spaces removed.
        assertEquals(key.replace(" ", ""), String.valueOf(panel.getAccount()));
        assertEquals(PIN, new PanelPreferences(success).getUserCode(SessionManager.instance.getUser().id, 102));
    }

    @Test
    public void activationFailureOffersARetryAndTheNoticeOpensAndCloses() {
        PanelActivateActivity activate = activateFromThePanelTab(OWNER, OWNER_PASSWORD, PanelActivateActivity.class);
        View notice = activate.findViewById(R.id.notice_block);
        // The notice hides, then the notice button shows it and hides it again.
        activate.findViewById(R.id.notice_understand_button).performClick();
        assertFalse(notice.isShown());
        activate.findViewById(R.id.panel_activation_notice_button).performClick();
        assertTrue(notice.isShown());
        activate.findViewById(R.id.panel_activation_notice_button).performClick();
        assertFalse(notice.isShown());
        await("the key", () -> text(activate, R.id.panel_encryption_key).length() > 0);
        // The server forgets the session while the panel is awaited.
        CloudServer.reset();
        await("the error", () -> activate.findViewById(R.id.error_block).isShown());
        assertEquals(activate.getString(R.string.error_authentication_repeat_required), text(activate, R.id.error_block_description));
        // The main screen below tries a login of its own on the expired session; the user logs in again after it.
        await("the main screen's login", () -> TaskManager.getInstance().findTask(LoginTask.class) == null);
        login(OWNER, OWNER_PASSWORD);
        // This is the key before the retry; the retry must produce a different one.
        String first = text(activate, R.id.panel_encryption_key);
        activate.findViewById(R.id.error_ok_button).performClick();
        assertFalse(activate.findViewById(R.id.error_block).isShown());
        // Pressing OK hides the error and shows progress while a new key is requested.
        assertTrue(activate.findViewById(R.id.panel_encryption_key_progress).isShown());
        await("a new key", () -> text(activate, R.id.panel_encryption_key).length() > 0 && !text(activate, R.id.panel_encryption_key).equals(first));
    }

    @Test
    public void claimScreenWithNoSharedPanelSaysSoAndCloses() {
        PanelActivateModeActivity mode = signUp("newowner");
        mode.findViewById(R.id.activation_delegate_mode_button).performClick();
        PanelAssignActivity assign = follow(mode, PanelAssignActivity.class);
        await("the message", () -> shown(assign).contains("No panel to assign"));
        // With no shared panel, the scanner cannot be started and the screen closes by itself.
        assertFalse(assign.findViewById(R.id.scanning_button).isEnabled());
        await("the screen to close", assign::isFinishing);
    }

    @Test
    public void delegateClaimsASharedPanelByTypedCode() throws Exception {
        PanelAssignActivity assign = startScanner();
        // The first server panel is the shared one, and its Code is edited in place.
        JSONObject panel = CloudServer.state().getJSONArray("Panels").getJSONObject(0);
        // Mistyped (its check digits fail); well formed but not a code of the account's panels; the
        // panel's code changed on the server since the list was read (the server refuses the claim).
        for (String code : new String[]{"370512846132", "111122223144", ACCESS_CODE}) {
            // Only the last pass changes the server's code, so the app's list still accepts
            // ACCESS_CODE while the server refuses the claim.
            if (code.equals(ACCESS_CODE)) panel.put("Code", "480512846131");
            typeCode(assign, code);
            await("the invalid-key error", () -> shown(assign).contains("Invalid activation code"));
            await("the message to go", () -> !shown(assign).contains("Invalid activation code"));
            // Each error clears by itself, and pressing the scanning button again reopens the
            // entry dialog for the next code.
            assign.findViewById(R.id.scanning_button).performClick();
        }
        // The code is restored so that the next claim succeeds.
        panel.put("Code", ACCESS_CODE);
        // Typed as the share screen shows it, in spaced groups.
        typeCode(assign, "370  512  846  131");
        await("the success", () -> text(assign, R.id.activation_dialog_text).equals(assign.getString(R.string.result_panel_activation_success)));
        finishClaim(assign);
    }

    @Test
    public void delegateClaimsASharedPanelByScannedCode() throws Exception {
        PanelAssignActivity assign = startScanner();
        SparseArray<Barcode> items = new SparseArray<>();
        Barcode barcode = new Barcode();
        // These are the same twelve digits as the typed claim, grouped by four instead of by
        // three.
        barcode.displayValue = "3705 1284 6131";
        items.append(0, barcode);
        // receiveDetections is called from a separate thread; join waits for it to return before
        // finishClaim starts.
        Thread detector = new Thread(() -> new BarcodeListener(assign).receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true)));
        detector.start();
        detector.join();
        finishClaim(assign);
    }

    @Test
    public void refusedCameraPermissionShowsItsMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PanelAssignActivity assign = activateFromThePanelTab(GUEST, GUEST_PASSWORD, PanelAssignActivity.class);
        await("the panel list", () -> assign.findViewById(R.id.scanning_button).isEnabled());
        assign.findViewById(R.id.scanning_button).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(assign).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by calling the permission callback directly, with request code
        // 1.
        assign.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        await("the message", () -> shown(assign).contains(assign.getString(R.string.error_camera_permission)));
        // A refused permission opens no manual entry dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
