package app.remote.task;

import app.codec.TaskManager.CompositeTask;
import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.Task;
import app.session.SessionManager;
import f.a.a.b.message.UserRegister;

/**
 * Registers an account, opens the returned session and sets the user.
 */
public class SessionSaveTask extends CompositeTask {
    private final UserRegister credentials;

    public SessionSaveTask(StateListener listener, String login, String password) {
        super(listener);
        this.credentials = new UserRegister(login, password);
    }

    @Override
    protected void runChild(Task task) {
        // Unlike LoginTask, the user is set at once, without loading panels first.
        if (task.isSucceeded() && this.credentials.getSession() != null) {
            SessionManager.instance.openSession(this.credentials.getSession());
            if (this.credentials.getUser() != null) {
                SessionManager.instance.setUser(this.credentials.getUser());
            }
        }
    }

    @Override
    public void run() {
        super.run();
        // The previous session is cleared before registering.
        SessionManager.instance.clearSession();
        new RequestTask((CompositeTask) this, this.credentials).run();
    }
}
