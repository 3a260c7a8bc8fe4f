package app.remote.task;

import app.codec.TaskManager.CompositeTask;
import f.a.a.b.message.PanelSettingsVer2;
import app.panel.Panel;

public class PanelItemTask extends RequestTask {
    public PanelItemTask(Panel item) {
        // Fetches PanelSettingsVer2 for item; this form has no parent and no listener.
        super(new PanelSettingsVer2(item));
    }

    public PanelItemTask(CompositeTask parent, Panel item) {
        super(parent, new PanelSettingsVer2(item));
    }
}
