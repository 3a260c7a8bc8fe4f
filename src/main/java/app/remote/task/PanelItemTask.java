package app.remote.task;

import app.codec.TaskManager.CompositeTask;
import f.a.a.b.message.PanelSettingsVer2;
import app.panel.Panel;

public class PanelItemTask extends RequestTask {
    public PanelItemTask(Panel panel) {
        // Fetches PanelSettingsVer2 for panel; this form has no parent and no listener.
        super(new PanelSettingsVer2(panel));
    }

    public PanelItemTask(CompositeTask parent, Panel panel) {
        super(parent, new PanelSettingsVer2(panel));
    }
}
