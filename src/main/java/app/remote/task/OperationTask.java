package app.remote.task;

import app.codec.TaskManager;
import app.codec.TaskManager.StateListener;
import f.a.a.b.message.ZoneSettings;
import app.panel.Zone;

public class OperationTask extends RequestTask {
    private final Zone target;

    /**
     * A found task is reused only for the same Zone instance (identity, not equals). Otherwise a
     * new task starts.
     */
    static public OperationTask obtain(StateListener listener, Zone target) {
        OperationTask task = TaskManager.getInstance().findTask(OperationTask.class);
        if (task == null || task.target != target) {
            task = new OperationTask(listener, target);
            task.run();
        }
        return task;
    }

    private OperationTask(StateListener listener, Zone target) {
        super(listener, new ZoneSettings(target));
        this.target = target;
    }
}
