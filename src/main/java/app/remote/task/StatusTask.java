/*
 * Runs a GroupStateRequest for a group through the polling operation flow; setRequestCode supplies
 * the code the request carries and starts the task.
 */
package app.remote.task;

import app.codec.TaskManager.StateListener;
import app.panel.Group;
import app.panel.Request;
import app.panel.Request.GroupStateRequest;

public class StatusTask extends PollingOperationTask {
    private final Group group;

    public StatusTask(StateListener listener, Group group) {
        super(null, listener);
        this.group = group;
    }

    @Override
    protected Request createCommand() {
        // The disarm request is tagged with the code from setRequestCode.
        return new GroupStateRequest(getRequestCode(), this.group);
    }
}
