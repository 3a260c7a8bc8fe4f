package app.remote.task;

import app.codec.TaskManager.StateListener;
import app.panel.Group;
import app.panel.Request;
import app.panel.Request.ZoneRequest;

public class BinaryUploadTask extends PollingOperationTask {
    private final Group group;
    private final byte[] payload;

    public BinaryUploadTask(StateListener listener, Group group, byte[] payload) {
        super(null, listener);
        this.group = group;
        this.payload = payload;
    }

    @Override
    protected Request createCommand() {
        // getRequestCode() only returns the code set through setRequestCode, which tags the upload
        // request.
        return new ZoneRequest(getRequestCode(), group, payload);
    }
}
