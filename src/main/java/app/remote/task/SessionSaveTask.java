/*
 * Registers a new account with UserRegister after clearing any current session. When the reply
 * succeeds and carries a session, that session is opened and a returned user is stored. Unlike
 * login, no panel list is loaded.
 */
package app.remote.task;

import app.codec.TaskManager.CompositeTask;
import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.Task;
import app.session.SessionManager;
import f.a.a.b.message.UserRegister;

public class SessionSaveTask extends CompositeTask {
    private final UserRegister registration;

    public SessionSaveTask(StateListener listener, String login, String password) {
        super(listener);
        this.registration = new UserRegister(login, password);
    }

    @Override
    protected void runChild(Task task) {
        // A successful reply without a session leaves the session cleared and sets no user.
        if (task.isSucceeded() && this.registration.getSession() != null) {
            SessionManager.instance.openSession(this.registration.getSession());
            if (this.registration.getUser() != null) {
                SessionManager.instance.setUser(this.registration.getUser());
            }
        }
    }

    @Override
    public void run() {
        super.run();
        SessionManager.instance.clearSession();
        new RequestTask(this, this.registration).run();
    }
}
