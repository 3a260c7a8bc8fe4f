package app.remote.task;

import app.codec.TaskManager.CompositeTask;
import app.codec.TaskManager.Task;
import app.codec.TaskManager.TaskState;
import f.a.a.b.message.PanelAssignList;
import app.panel.Panel;
import app.panel.UserCode.UserCodeFactory;

/**
 * Requests PanelAssignList for a panel into a fresh UserCodeFactory and passes that factory to the
 * listener when the single child ends.
 */
public final class PanelRefreshTask extends CompositeTask {
    private final PanelRefreshListener listener;
    private final Panel panel;
    private final UserCodeFactory result;

    public interface PanelRefreshListener {
        void onResult(UserCodeFactory result);
    }

    public PanelRefreshTask(PanelRefreshListener listener, Panel panel) {
        // There is no parent and no state listener; results reach the caller only through
        // listener.
        super(null, null);
        this.listener = listener;
        this.panel = panel;
        this.result = new UserCodeFactory();
    }

    @Override
    protected void runChild(Task task) {
        // Succeeded, Cancelled and Failed all deliver the factory, so the listener is called on
        // failure too and may receive it without the reply's data.
        if (task.getState() == TaskState.Succeeded || task.getState() == TaskState.Cancelled || task.getState() == TaskState.Failed) {
            this.listener.onResult(this.result);
        }
    }

    @Override
    public void run() {
        super.run();
        new RequestTask(this, new PanelAssignList(this.panel, this.result)).run();
    }
}
