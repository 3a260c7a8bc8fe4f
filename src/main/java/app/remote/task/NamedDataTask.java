/*
 * Runs as a standalone RequestTask with no parent and reports through the given state listener.
 */
package app.remote.task;

import app.codec.TaskManager.StateListener;
import f.a.a.b.message.PanelDeny;
import app.panel.Panel;

/**
 * Sends PanelDeny for panel with login.
 */
public class NamedDataTask extends RequestTask {
    public NamedDataTask(StateListener listener, Panel panel, String login) {
        super(listener, new PanelDeny(panel, login));
    }
}
