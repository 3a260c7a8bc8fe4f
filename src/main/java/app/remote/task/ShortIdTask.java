/*
 * Sends PanelActivateAssigned for a panel id and short id as a standalone request task.
 */
package app.remote.task;

import app.codec.TaskManager.StateListener;
import f.a.a.b.message.PanelActivateAssigned;

public class ShortIdTask extends RequestTask {
    public ShortIdTask(StateListener listener, long panelId, short shortId) {
        super(listener, new PanelActivateAssigned(panelId, shortId));
    }
}
