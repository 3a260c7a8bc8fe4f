package app.remote.task;

import app.codec.TaskManager;
import app.codec.TaskManager.StateListener;
import f.a.a.b.message.GroupPersonLastAction;
import app.panel.Group;

public class ItemLookupTask extends RequestTask {
    private final Group item;

    /**
     * A found lookup is reused only for the same Group instance (identity, not equals). Otherwise
     * a new lookup starts.
     */
    static public ItemLookupTask obtain(StateListener listener, Group item) {
        ItemLookupTask task = TaskManager.getInstance().findTask(ItemLookupTask.class);
        if (task == null || task.item != item) {
            task = new ItemLookupTask(listener, item);
            task.run();
        }
        return task;
    }

    private ItemLookupTask(StateListener listener, Group item) {
        super(listener, new GroupPersonLastAction(item));
        this.item = item;
    }
}
