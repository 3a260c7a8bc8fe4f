package app.remote.task;

import app.codec.TaskManager.StateListener;
import f.a.a.b.message.PanelAssign;
import app.panel.Panel;

/**
 * Sends PanelAssign for panel with the given login.
 */
public class NamedPanelTask extends RequestTask {
    public NamedPanelTask(StateListener listener, Panel panel, String login) {
        super(listener, new PanelAssign(panel, login));
    }
}
