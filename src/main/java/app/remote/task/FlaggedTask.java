package app.remote.task;

import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.TaskState;
import app.panel.Request;
import app.panel.Request.DisarmRequest;
import app.panel.Sensor;

public class FlaggedTask extends PollingOperationTask {
    private final Sensor output;

    public FlaggedTask(StateListener listener, Sensor output) {
        super(null, listener);
        this.output = output;
        // flag 0x200 is set here and cleared again if the task does not succeed
        this.output.setFlags((short) (this.output.getFlags() | 512));
    }

    @Override
    protected void setState(TaskState state) {
        super.setState(state);
        // The flag stays set after success. It is cleared on any other terminal state, including
        // cancel; & -513 clears only bit 0x200.
        if (state.terminal && !isSucceeded()) {
            this.output.setFlags((short) (this.output.getFlags() & -513));
        }
    }

    @Override
    protected Request createCommand() {
        // Switching off is tagged with the code from setRequestCode.
        return new DisarmRequest(getRequestCode(), this.output);
    }
}
