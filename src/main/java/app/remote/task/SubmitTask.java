/*
 * Fetches GroupSettings for a group. A running SubmitTask found by TaskManager is reused when it
 * holds the same group instance; otherwise a new one starts with the given listener.
 */
package app.remote.task;

import app.codec.TaskManager;
import app.codec.TaskManager.StateListener;
import f.a.a.b.message.GroupSettings;
import app.panel.Group;

public class SubmitTask extends RequestTask {
    private final Group group;

    static public SubmitTask obtain(StateListener listener, Group group) {
        SubmitTask task = TaskManager.getInstance().findTask(SubmitTask.class);
        if (task == null || task.group != group) {
            task = new SubmitTask(listener, group);
            task.run();
        }
        return task;
    }

    private SubmitTask(StateListener listener, Group group) {
        super(listener, new GroupSettings(group));
        this.group = group;
    }
}
