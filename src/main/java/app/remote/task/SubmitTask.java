package app.remote.task;

import app.codec.TaskManager;
import app.codec.TaskManager.StateListener;
import f.a.a.b.message.GroupSettings;
import app.panel.Group;

public class SubmitTask extends RequestTask {
    private final Group item;

    /**
     * A found submit is reused only for the same Group instance (identity, not equals). Otherwise
     * a new submit starts.
     */
    static public SubmitTask obtain(StateListener listener, Group item) {
        SubmitTask task = TaskManager.getInstance().findTask(SubmitTask.class);
        if (task == null || task.item != item) {
            task = new SubmitTask(listener, item);
            task.run();
        }
        return task;
    }

    private SubmitTask(StateListener listener, Group item) {
        super(listener, new GroupSettings(item));
        this.item = item;
    }
}
