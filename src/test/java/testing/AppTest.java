package testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.codec.TaskManager;
import app.codec.TaskManager.TaskState;
import app.panel.AccessCode;
import app.panel.Panel;
import app.panel.Site;
import app.remote.task.RegistrationTask;
import app.remote.task.LoginTask;
import app.session.SessionManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.dorbezo.ismc.presentation.ApplicationActivity;
import org.dorbezo.ismc.presentation.MainActivity;
import org.dorbezo.ismc.presentation.PanelPreferences;
import org.dorbezo.ismc.presentation.history.HistoryCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import standin.CloudServer;

/**
 * Base of the tests that run the app against the stand-in cloud server (stubs/java/standin): it
 * starts the server once per JVM and reloads its seed before each test, resets the app's static
 * state that Robolectric keeps from test to test (SessionManager, TaskManager), and runs the paused
 * main looper while the app's tasks work ({@link #await}).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Seed accounts (stubs/seed.json): the owner of panel 101, and a login it is shared with. */
    public static final String OWNER = "owner1", OWNER_PASSWORD = "secret1", GUEST = "guest2", GUEST_PASSWORD = "secret2";
    /** Seed panel 101, its access code and its user code (PIN). */
    public static final int PANEL_ID = 101;
    public static final String ACCESS_CODE = "370512846131", PIN = "123456";

    @Before
    public void resetApp() throws Exception {
        CloudServer.start(Paths.get("stubs/seed.json"));
        CloudServer.reset();
        // The manifest's FirebaseInitProvider, which Android runs when the app's process starts
        // (Robolectric installs no providers).
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "org.dorbezo.ismc.firebaseinitprovider");
        // Tasks left from an earlier test never run; one in flight no longer blocks the queue.
        TaskManager manager = TaskManager.getInstance();
        Field cancelled = field(TaskManager.Task.class, "cancelled");
        for (String name : new String[]{"queue", "delayed", "deferred"}) {
            Collection<?> tasks = (Collection<?>) field(TaskManager.class, name).get(manager);
            for (Object task : tasks) cancelled.setBoolean(task, true);
            tasks.clear();
        }
        Object current = field(TaskManager.class, "current").get(manager);
        if (current != null) cancelled.setBoolean(field(current.getClass(), "task").get(current), true);
        field(TaskManager.class, "current").set(manager, null);

        field(SessionManager.class, "listeners").set(null, null);
        SessionManager.instance.clearSession();
        SessionManager.instance.setNextRequestId(0);
        SessionManager.instance.setToken(null);
        SessionManager.instance.setEnvironment(SessionManager.Environment.PRODUCTION);
        HistoryCache.companion.getInstance().getEvents().clear();
    }

    /** Lets the requests in flight end within the test that started them. */
    @After
    public void settleTasks() throws Exception {
        for (int i = 0; i < 1000 && (busy() || !((Collection<?>) field(TaskManager.class, "queue").get(TaskManager.getInstance())).isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Runs the main looper until the condition holds: while a task's request is in flight it waits
     * for it, otherwise it moves the looper's clock on by 100 ms, so the app's delays pass at once.
     * Fails after 20 s.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            if (busy()) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
    }

    /** Logs in through LoginTask, as the login screen does, and returns the account. */
    public static Site login(String login, String password) {
        Outcome end = new Outcome();
        LoginTask.launcher.start(end, login, password);
        assertEquals(TaskState.Succeeded, end.await());
        return SessionManager.instance.getUser();
    }

    /** Opens the screen that the given one started last, as Android would, and returns it. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Starts the app as a phone with a kept login would (ApplicationActivity, then MainActivity),
     * with panel 101's access code and PIN saved for the account as an earlier activation would
     * have left them (none when null).
     */
    public static ActivityController<MainActivity> start(int site, String login, String password, String code, String pin) {
        PanelPreferences preferences = new PanelPreferences(RuntimeEnvironment.getApplication());
        preferences.setLogin(login);
        preferences.setPassword(password);
        preferences.setKeepPassword(true);
        if (code != null) preferences.setActivationCode(site, PANEL_ID, code);
        if (pin != null) preferences.setUserCode(site, PANEL_ID, pin);
        ApplicationActivity start = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
    }

    /** Registers a new panel for owner1, as the owner's activation screen does, and returns it with the code it got as its account. */
    public static Panel registerPanel() {
        Panel[] loaded = {null};
        AccessCode[] code = {null};
        Outcome end = new Outcome();
        new RegistrationTask(end, new RegistrationTask.RegistrationListener() {
            @Override
            public void onAccessCodeReceived(AccessCode accessCode) {
                code[0] = accessCode;
            }

            @Override
            public void onPanelLoaded(Panel panel) {
                (loaded[0] = panel).setAccount(code[0]);
            }
        }, login(OWNER, OWNER_PASSWORD)).run();
        assertEquals(TaskState.Succeeded, end.await());
        return loaded[0];
    }

    /** Keeps the state and error a task ends with. */
    public static final class Outcome implements TaskManager.StateListener {
        public TaskState state;
        public Exception error;

        @Override
        public void onStateChanged(TaskState state, Exception e) {
            if (state.terminal) {
                this.state = state;
                error = e;
            }
        }

        public TaskState await() {
            AppTest.await("the task to end", () -> state != null);
            return state;
        }
    }

    private static boolean busy() {
        try {
            return field(TaskManager.class, "current").get(TaskManager.getInstance()) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
