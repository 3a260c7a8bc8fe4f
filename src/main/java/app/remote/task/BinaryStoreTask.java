package app.remote.task;

import app.codec.TaskManager.StateListener;
import app.panel.Group;
import app.panel.Request;
import app.panel.Request.ZoneCommandRequest;

public class BinaryStoreTask extends PollingOperationTask {
    private final Group group;
    private final byte[] payload;

    public BinaryStoreTask(StateListener listener, Group group, byte[] payload) {
        super(null, listener);
        this.group = group;
        this.payload = payload;
    }

    @Override
    protected Request createCommand() {
        // getRequestCode() only returns the code set through setRequestCode, which tags the store
        // request.
        return new ZoneCommandRequest(getRequestCode(), group, this.payload);
    }
}
