/*
 * Fetches ZoneSettings for a zone. A running OperationTask found by TaskManager is reused when it
 * holds the same zone instance; otherwise a new one is started with the given listener.
 */
package app.remote.task;

import app.codec.TaskManager;
import app.codec.TaskManager.StateListener;
import f.a.a.b.message.ZoneSettings;
import app.panel.Zone;

public class OperationTask extends RequestTask {
    private final Zone zone;

    static public OperationTask obtain(StateListener listener, Zone zone) {
        OperationTask task = TaskManager.getInstance().findTask(OperationTask.class);
        if (task == null || task.zone != zone) {
            task = new OperationTask(listener, zone);
            task.run();
        }
        return task;
    }

    private OperationTask(StateListener listener, Zone zone) {
        super(listener, new ZoneSettings(zone));
        this.zone = zone;
    }
}
