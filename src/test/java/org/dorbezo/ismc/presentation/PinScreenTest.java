package org.dorbezo.ismc.presentation;

import static org.dorbezo.ismc.presentation.PanelTabJobsTest.mainButton;
import static org.dorbezo.ismc.presentation.PanelTabJobsTest.page;
import static org.dorbezo.ismc.presentation.PanelTabJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.dorbezo.ismc.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.panel.Panel;
import app.session.SessionManager;
import testing.AppTest;

/**
 * The PIN screen, opened from the Panel tab of a panel activated on this phone but with no PIN saved.
 * The phone is held sideways: with Robolectric's stand-in font metrics the six fields take 70dp each,
 * more than a portrait screen holds (with real fonts they take 42dp).
 */
@Config(qualifiers = "land")
public class PinScreenTest extends AppTest {

    /** Presses a key on the field that has the focus, as the keyboard does. */
    private static void press(PanelUserCodeActivity screen, int keyCode) {
        View field = screen.findViewById(R.id.panel_user_code_pin_view).findFocus();
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static void type(PanelUserCodeActivity screen, String digits) {
        for (char digit : digits.toCharArray()) press(screen, KeyEvent.KEYCODE_0 + digit - '0');
    }

    @Test
    public void rightPinBringsThePanelToReady() {
        ActivityController<MainActivity> main = start(1, OWNER, OWNER_PASSWORD, ACCESS_CODE, null);
        mainButton(main.get(), "Set user code").performClick();
        main.pause().stop();
        PanelUserCodeActivity screen = follow(main.get(), PanelUserCodeActivity.class);
        View apply = screen.findViewById(R.id.panel_user_code_apply);
        Panel panel = SessionManager.instance.getUser().getActiveDevice();
        // Nothing typed: nothing to send.
        assertFalse(apply.isEnabled());
        type(screen, "123450");
        assertTrue(apply.isEnabled());
        apply.performClick();
        await("the error", () -> screen.findViewById(R.id.panel_user_code_error_text).isShown());
        assertEquals("Wrong user code", text(screen.findViewById(android.R.id.content), R.id.panel_user_code_error_text));
        // The last digit deleted and typed again.
        press(screen, KeyEvent.KEYCODE_DEL);
        assertFalse(apply.isEnabled());
        type(screen, "6");
        apply.performClick();
        await("the screen to close", screen::isFinishing);
        assertEquals(PIN, new PanelPreferences(RuntimeEnvironment.getApplication()).getUserCode(1, PANEL_ID));
        main.restart().start().resume();
        await("the panel ready", () -> panel.getState() == Panel.State.Ready);
        assertEquals("Disarmed", text(page(main.get(), "Garage"), R.id.panel_group_state_caption));
    }
}
