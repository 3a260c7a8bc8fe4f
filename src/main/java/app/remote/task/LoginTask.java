/*
 * Logs a user in as a chain of child tasks. run clears the session and sends UserAuthenticate. A
 * successful reply opens the returned session and starts a PanelListTask for the returned user,
 * and the user is handed to SessionManager only once that list succeeds. A failed child ends the
 * chain here with no further step.
 */
package app.remote.task;

import app.codec.TaskManager;
import app.codec.TaskManager.CompositeTask;
import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.Task;
import app.session.SessionManager;
import f.a.a.b.message.UserAuthenticate;
import app.panel.Site;
import java.util.UUID;

public final class LoginTask extends CompositeTask {
    /**
     * There is a single launcher, and start reuses a LoginTask already known to TaskManager, so a
     * second call while one runs ignores its login, password and listener.
     */
    public static final LoginTaskLauncher launcher = new LoginTaskLauncher();
    private Task authenticateTask;
    private final UserAuthenticate authentication;
    private Task panelListTask;

    public static final class LoginTaskLauncher {
        private LoginTaskLauncher() {
        }

        public LoginTask start(StateListener listener, String login, String password) {
            LoginTask result = TaskManager.getInstance().findTask(LoginTask.class);
            if (result == null) {
                result = new LoginTask(listener, login, password);
                result.run();
            }
            return result;
        }
    }

    private LoginTask(StateListener listener, String login, String password) {
        super(listener);
        this.authentication = new UserAuthenticate(login, password);
    }

    @Override
    protected void runChild(Task task) {
        if (!task.isSucceeded()) {
            return;
        }
        // Both conditions must hold: a successful reply without a session opens nothing and starts
        // no panel list.
        if (task == this.authenticateTask && this.authentication.getSession() != null) {
            SessionManager sessionManager = SessionManager.instance;
            UUID session = this.authentication.getSession();
            sessionManager.openSession(session);
            if (this.authentication.getUser() != null) {
                Site user = this.authentication.getUser();
                this.panelListTask = new PanelListTask(this, user);
                this.panelListTask.run();
            }
        } else if (task == this.panelListTask && this.authentication.getUser() != null) {
            SessionManager.instance.setUser(this.authentication.getUser());
        }
    }

    @Override
    public void run() {
        super.run();
        // The session is cleared first, so the authenticate request is not sent under an earlier
        // session.
        SessionManager.instance.clearSession();
        this.authenticateTask = new RequestTask(this, this.authentication);
        this.authenticateTask.run();
    }
}
