package app.remote.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.codec.TaskManager.TaskState;
import app.panel.AccessCode;
import app.panel.Panel;
import app.panel.ParsedRecord;
import app.panel.Site;
import app.panel.UserCode;
import app.session.SessionManager;
import net.valvodex.client.ErrorCode;
import net.valvodex.client.ServerFault;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import testing.AppTest;

/** The account side against the stand-in cloud server: log in, sign up, share, claim, events. */
public class AccountTasksTest extends AppTest {

    @Test
    public void logInOpensSessionAndLoadsPanelsWithSettings() {
        Site user = login(OWNER, OWNER_PASSWORD);
        assertEquals(SessionManager.SessionState.Connected, SessionManager.instance.getState());
        assertNotNull(SessionManager.instance.getSessionId());
        Panel panel = user.findDeviceById(PANEL_ID);
        assertEquals("Country house", panel.getName());
        assertEquals(20200101, panel.getInfo().getSerial());
        assertEquals("2.1.0", panel.getInfo().getCurrentVersionText());
    }

    @Test
    public void wrongPasswordEndsFailedWithAuthenticationFailed() {
        Outcome end = new Outcome();
        LoginTask.launcher.start(end, OWNER, "wrong1");
        assertEquals(TaskState.Failed, end.await());
        assertEquals(ErrorCode.AUTHENTICATION_FAILED, ServerFault.errorCodeOf(end.error));
        assertNull(SessionManager.instance.getUser());
    }

    @Test
    public void signUpThenLogInWithTheNewAccount() {
        Outcome end = new Outcome();
        new SessionSaveTask(end, "newuser7", "pass77").run();
        assertEquals(TaskState.Succeeded, end.await());
        assertNotNull(SessionManager.instance.getUser());
        assertTrue(login("newuser7", "pass77").hasNoDevices());
    }

    @Test
    public void shareListAndBlockLogins() {
        Panel panel = login(OWNER, OWNER_PASSWORD).findDeviceById(PANEL_ID);
        assertEquals(List.of(GUEST), logins(panel));
        Outcome block = new Outcome();
        new NamedDataTask(block, panel, GUEST).run();
        assertEquals(TaskState.Succeeded, block.await());
        assertEquals(List.of(), logins(panel));

        Outcome unknown = new Outcome();
        new NamedPanelTask(unknown, panel, "nobody1").run();
        assertEquals(TaskState.Failed, unknown.await());
        assertEquals(ErrorCode.INVALID_PARAMETERS, ServerFault.errorCodeOf(unknown.error));
        Outcome share = new Outcome();
        new NamedPanelTask(share, panel, GUEST).run();
        assertEquals(TaskState.Succeeded, share.await());
        assertEquals(List.of(GUEST), logins(panel));
    }

    @Test
    public void claimSharedPanelByItsCode() {
        Site guest = login(GUEST, GUEST_PASSWORD);
        assertTrue("shared panel waits for its code", guest.hasAlarm());
        Outcome wrong = new Outcome();
        new ShortIdTask(wrong, PANEL_ID, new AccessCode("581204739091").toShort()).run();
        assertEquals(TaskState.Failed, wrong.await());
        assertEquals(ErrorCode.INVALID_PARAMETERS, ServerFault.errorCodeOf(wrong.error));
        Outcome right = new Outcome();
        new ShortIdTask(right, PANEL_ID, new AccessCode(ACCESS_CODE).toShort()).run();
        assertEquals(TaskState.Succeeded, right.await());
    }

    @Test
    public void eventsComeNewestFirstByPages() {
        login(OWNER, OWNER_PASSWORD);
        List<ParsedRecord> page = events(new Date(), 2);
        assertEquals(List.of(1401, 1130), codes(page));
        assertEquals(2, page.get(1).getSequence());
        assertEquals(List.of(3401, 1301), codes(events(page.get(1).timestamp, 2)));
    }

    private static List<String> logins(Panel panel) {
        List<String> logins = new ArrayList<>();
        boolean[] done = {false};
        new PanelRefreshTask(users -> {
            for (UserCode user : users) logins.add(user.getLogin());
            done[0] = true;
        }, panel).run();
        await("the shared logins", () -> done[0]);
        return logins;
    }

    private static List<ParsedRecord> events(Date before, int limit) {
        List<List<ParsedRecord>> result = new ArrayList<>();
        new MessageListTask(result::add, PANEL_ID, before, limit).run();
        await("the events", () -> !result.isEmpty());
        return result.get(0);
    }

    private static List<Integer> codes(List<ParsedRecord> records) {
        List<Integer> codes = new ArrayList<>();
        for (ParsedRecord record : records) codes.add(record.getCode());
        return codes;
    }
}
