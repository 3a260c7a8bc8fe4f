/*
 * Fetches GroupPersonLastAction for a group as a RequestTask.
 */
package app.remote.task;

import app.codec.TaskManager;
import app.codec.TaskManager.StateListener;
import f.a.a.b.message.GroupPersonLastAction;
import app.panel.Group;

public class ItemLookupTask extends RequestTask {
    private final Group group;

    static public ItemLookupTask obtain(StateListener listener, Group group) {
        // A task found by TaskManager is reused only for the same group instance, and it keeps its
        // own listener; otherwise a new task starts with the listener given here.
        ItemLookupTask task = TaskManager.getInstance().findTask(ItemLookupTask.class);
        if (task == null || task.group != group) {
            task = new ItemLookupTask(listener, group);
            task.run();
        }
        return task;
    }

    private ItemLookupTask(StateListener listener, Group group) {
        super(listener, new GroupPersonLastAction(group));
        this.group = group;
    }
}
