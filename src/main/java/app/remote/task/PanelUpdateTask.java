/*
 * Asks a panel for its state through the polling operation flow; unlike the sibling tasks, it
 * accepts a parent and its StatusRequest carries no request code.
 */
package app.remote.task;

import app.codec.TaskManager.CompositeTask;
import app.codec.TaskManager.StateListener;
import app.panel.Panel;
import app.panel.Request;
import app.panel.Request.StatusRequest;

public class PanelUpdateTask extends PollingOperationTask {
    private final Panel panel;

    public PanelUpdateTask(CompositeTask parent, StateListener listener, Panel panel) {
        super(parent, listener);
        this.panel = panel;
    }

    @Override
    protected Request createCommand() {
        return new StatusRequest(this.panel);
    }
}
