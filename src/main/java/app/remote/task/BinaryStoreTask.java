package app.remote.task;

import app.codec.TaskManager.StateListener;
import app.panel.Group;
import app.panel.Request;
import app.panel.Request.ZoneCommandRequest;

public class BinaryStoreTask extends PollingOperationTask {
    private final Group group;
    private final byte[] zones;

    public BinaryStoreTask(StateListener listener, Group group, byte[] zones) {
        super(null, listener);
        this.group = group;
        this.zones = zones;
    }

    @Override
    protected Request createCommand() {
        // getRequestCode() only returns the code set through setRequestCode, which tags the arm stay
        // request.
        return new ZoneCommandRequest(getRequestCode(), group, this.zones);
    }
}
