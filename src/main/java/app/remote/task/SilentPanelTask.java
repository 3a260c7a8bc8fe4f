/*
 * Requests PanelStateVer2 for a panel; onStateChanged is overridden with an empty body, so the
 * inherited state-change handling is skipped for this task.
 */
package app.remote.task;

import app.codec.TaskManager.StateListener;
import f.a.a.b.message.PanelStateVer2;
import app.panel.Panel;

public class SilentPanelTask extends RequestTask {
    @Override
    protected void onStateChanged() {
    }

    public SilentPanelTask(StateListener listener, Panel panel) {
        super(listener, new PanelStateVer2(panel));
    }
}
