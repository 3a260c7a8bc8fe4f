/*
 * Drives the login path end to end under Robolectric. Each test builds the launcher screen,
 * follows the screen it starts, types into fields and clicks buttons. It then waits with await
 * until background work shows up on screen or in SessionManager. The static helpers chain together
 * so that tests reuse steps, with logIn and signUp each returning the screen they lead to. Tests
 * share state through SessionManager.instance and PanelPreferences, so order matters: preferences
 * written before launch decide which screen the launcher opens.
 */
package org.dorbezo.ismc.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.session.SessionManager;

import org.dorbezo.ismc.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import testing.AppTest;

/** Issue 7: start routing, log in, sign up, the server switch and "panel_id" on the login path. */
public class LoginJobsTest extends AppTest {

    /** Starts the app from its launcher screen, with the given launching intent, and returns the screen it opens. */
    static <T extends Activity> T launch(Intent intent, Class<T> expected) {
        // setup() runs create, start and resume, so the launcher has already routed by the time
        // follow is given it and the expected class. A null intent carries no extras.
        return follow(Robolectric.buildActivity(ApplicationActivity.class, intent).setup().get(), expected);
    }

    /**
     * The cast assumes the id names an EditText. setText replaces whatever an earlier case typed,
     * which the validation loops rely on between attempts.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The texts the screen shows, each followed by '|'. */
    static String shown(Activity screen) {
        StringBuilder texts = new StringBuilder();
        // Starting from the decor view collects texts from the whole window in depth-first order,
        // not only from the content layout.
        collect(screen.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden view ends the walk down its branch. isShown already accounts for hidden
        // ancestors, so this only skips children that could not be shown.
        if (!view.isShown()) return;
        // Buttons are TextViews, so their labels are collected too. A screen with a title and an
        // Activate panel button gives something like "Title|Activate panel|", which is what the
        // contains checks match.
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Logs in on the login screen and returns the main screen, once its Panel tab has taken up the account's panel. */
    static MainActivity logIn(LoginActivity screen, String login, String password) {
        type(screen, R.id.user_claims_login, login);
        type(screen, R.id.user_claims_password, password);
        screen.findViewById(R.id.signin_button).performClick();
        // This is checked straight after the click with no wait, so the progress indicator must
        // appear at once while the request runs.
        assertTrue(screen.findViewById(R.id.login_progress).isShown());
        // The main screen starts only once the server answers, so the test polls for a started
        // activity before following it.
        await("the main screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        MainActivity main = follow(screen, MainActivity.class);
        // The main screen can come up before the session has an active device. Waiting here lets
        // callers read getActiveDevice() right away.
        await("the Panel tab", () -> SessionManager.instance.getUser() != null && SessionManager.instance.getUser().getActiveDevice() != null);
        return main;
    }

    @Test
    public void keptPasswordGoesStraightToTheMainScreen() {
        // The launcher reads these preferences. With keepPassword true and both credentials saved,
        // it skips the login screen.
        PanelPreferences preferences = new PanelPreferences(RuntimeEnvironment.getApplication());
        preferences.setKeepPassword(true);
        preferences.setLogin(OWNER);
        preferences.setPassword(OWNER_PASSWORD);
        MainActivity main = launch(null, MainActivity.class);
        // The "Activate panel" label is taken as the sign that the Panel tab has drawn its
        // content.
        await("the Panel tab", () -> shown(main).contains("Activate panel"));
        assertEquals(PANEL_ID, SessionManager.instance.getUser().getActiveDevice().id);
    }

    @Test
    public void logInOpensThePanelTabWithTheAccountsPanels() {
        MainActivity main = logIn(launch(null, LoginActivity.class), OWNER, OWNER_PASSWORD);
        await("the Panel tab", () -> shown(main).contains("Activate panel"));
        // Tab 0 is the Panel tab. The fragment check confirms that the container holds it, not
        // just that the tab is highlighted.
        assertEquals(0, ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PanelFragment);
        assertEquals(PANEL_ID, SessionManager.instance.getUser().getActiveDevice().id);
        // The login is saved even though keepPassword was never set in this test.
        assertEquals(OWNER, new PanelPreferences(main).getLogin());
        // The log in also reads each panel's settings.
        await("the panel's settings", () -> "2.1.0".equals(SessionManager.instance.getUser().getActiveDevice().getInfo().getCurrentVersionText()));
    }

    @Test
    public void logInRejectsBadFieldsAndShowsTheServersError() {
        LoginActivity login = launch(null, LoginActivity.class);
        // Each row holds a login, a password and the expected error. An empty field gives the
        // generic message, while "owner", at five characters, breaks the length rule.
        String[][] cases = {{"", OWNER_PASSWORD, "Invalid login or password"}, {OWNER, "", "Invalid login or password"},
                {"owner", OWNER_PASSWORD, "The login must have at least 6 characters"}};
        for (String[] bad : cases) {
            type(login, R.id.user_claims_login, bad[0]);
            type(login, R.id.user_claims_password, bad[1]);
            // These cases fail before any request: the error is read right after the click with no
            // wait, and the progress stays hidden.
            login.findViewById(R.id.signin_button).performClick();
            assertEquals(bad[2], text(login, R.id.login_error_text));
            assertTrue(login.findViewById(R.id.login_error_text).isShown());
            assertFalse(login.findViewById(R.id.login_progress).isShown());
        }
        type(login, R.id.user_claims_login, OWNER);
        // "wrong1" passes the local checks, so this attempt reaches the server.
        type(login, R.id.user_claims_password, "wrong1");
        login.findViewById(R.id.signin_button).performClick();
        // The sign-in button stays disabled while the request is in flight. Its re-enabling is
        // what marks the answer's arrival.
        assertFalse(login.findViewById(R.id.signin_button).isEnabled());
        await("the server's error", () -> login.findViewById(R.id.signin_button).isEnabled());
        // The refusal is compared through getString against the app's own resource, not against
        // literal wording.
        assertEquals(login.getString(R.string.error_invalid_user_login_or_password), text(login, R.id.login_error_text));
        assertFalse(login.findViewById(R.id.login_progress).isShown());
        // A refused login starts no screen and leaves no user in the session.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(SessionManager.instance.getUser());
    }

    /** Signs up a new account (keeping its password) and returns the activation mode choice it leads to. */
    static PanelActivateModeActivity signUp(String name) {
        LoginActivity login = launch(null, LoginActivity.class);
        login.findViewById(R.id.signup_button).performClick();
        SignUpActivity signUp = follow(login, SignUpActivity.class);
        type(signUp, R.id.user_claims_login, name);
        type(signUp, R.id.user_claims_password, "pass77");
        type(signUp, R.id.user_claims_password_repeat, "pass77");
        // One click toggles the box, so this assumes it starts unchecked. The kept password is
        // what lets a later launch skip the login screen.
        signUp.findViewById(R.id.keep_password_check_box).performClick();
        signUp.findViewById(R.id.sign_up_button).performClick();
        // Sign-up goes to the server, so the success screen is awaited rather than followed at
        // once.
        await("the sign-up success screen", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        SignUpSuccessActivity done = follow(signUp, SignUpSuccessActivity.class);
        done.findViewById(R.id.sign_up_success_button).performClick();
        return follow(done, PanelActivateModeActivity.class);
    }

    @Test
    public void signUpLeadsToTheActivationChoiceAndTheNewAccountLogsIn() {
        assertTrue(shown(signUp("newuser7")).contains("Activate my panel"));
        // The next start logs the new account in with the kept password.
        SessionManager.instance.clearSession();
        MainActivity main = launch(null, MainActivity.class);
        await("the new account", () -> SessionManager.instance.getUser() != null && shown(main).contains("Activate panel"));
        // A freshly signed-up account has no panels yet.
        assertTrue(SessionManager.instance.getUser().hasNoDevices());
    }

    @Test
    public void signUpRejectsBadFields() {
        LoginActivity login = launch(null, LoginActivity.class);
        login.findViewById(R.id.signup_button).performClick();
        SignUpActivity signUp = follow(login, SignUpActivity.class);
        // Each row breaks one rule: an empty field, a four-character login, or a repeat password
        // that differs ("pass77" against "pass78").
        String[][] cases = {{"", "pass77", "pass77", "Invalid login or password"}, {"newuser7", "", "", "Invalid login or password"},
                {"new7", "pass77", "pass77", "The login must have at least 6 characters"},
                {"newuser7", "pass77", "pass78", "The passwords do not match"}};
        for (String[] bad : cases) {
            type(signUp, R.id.user_claims_login, bad[0]);
            type(signUp, R.id.user_claims_password, bad[1]);
            type(signUp, R.id.user_claims_password_repeat, bad[2]);
            signUp.findViewById(R.id.sign_up_button).performClick();
            assertEquals(bad[3], text(signUp, R.id.login_error_text));
            // The button stays enabled, which shows that no request was sent.
            assertTrue(signUp.findViewById(R.id.sign_up_button).isEnabled());
            assertFalse(signUp.findViewById(R.id.login_progress).isShown());
        }
        assertNull(SessionManager.instance.getUser());
    }

    @Test
    public void longPressOnTheVersionSwitchesToTheDeveloperServer() {
        LoginActivity login = launch(null, LoginActivity.class);
        View version = login.findViewById(R.id.version);
        // With the production server chosen, the version text has no suffix.
        assertEquals("6554", text(login, R.id.version));
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, and the press is held; the switch needs it to last about seven
        // seconds.
        version.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        await("seven seconds", () -> SystemClock.uptimeMillis() >= now + 6900);
        // At 6.9 seconds the text is still unchanged, so the switch does not fire early.
        assertEquals("6554", text(login, R.id.version));
        await("the switch", () -> text(login, R.id.version).equals("6554-DEV"));
        // Reusing now as the down time makes this UP end the same press.
        version.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        // The choice is saved in PanelPreferences, and the static client in SessionManager now
        // points at the developer base URL, read here by reflection.
        assertEquals(SessionManager.Environment.DEVELOPER, new PanelPreferences(login).getServerType());
        Object client = ReflectionHelpers.getStaticField(SessionManager.class, "client");
        assertEquals("http://devcontrol.service.example:40002", ReflectionHelpers.getField(client, "baseUrl"));
        // Logging in here proves that the developer server answers.
        logIn(login, OWNER, OWNER_PASSWORD);
        // A new start keeps the developer server.
        SessionManager.instance.setEnvironment(SessionManager.Environment.PRODUCTION);
        assertEquals("6554-DEV", text(launch(null, LoginActivity.class), R.id.version));
        assertEquals("http://devcontrol.service.example:40002", ReflectionHelpers.getField(ReflectionHelpers.getStaticField(SessionManager.class, "client"), "baseUrl"));
    }

    @Test
    public void panelIdFromTheLauncherReachesTheMainScreenThroughTheLogin() {
        // The launcher receives panel_id as a String extra, so PANEL_ID is turned into text.
        LoginActivity login = launch(new Intent().putExtra("panel_id", String.valueOf(PANEL_ID)), LoginActivity.class);
        type(login, R.id.user_claims_login, OWNER);
        type(login, R.id.user_claims_password, OWNER_PASSWORD);
        login.findViewById(R.id.signin_button).performClick();
        await("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The same id must ride unchanged on the intent that the login screen starts for the main
        // screen.
        assertEquals(String.valueOf(PANEL_ID), shadowOf(login).peekNextStartedActivity().getStringExtra("panel_id"));
    }
}
