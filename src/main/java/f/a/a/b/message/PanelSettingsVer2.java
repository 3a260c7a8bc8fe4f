package f.a.a.b.message;

import app.panel.Panel;
import net.valvodex.client.ValueReader;

/**
 * Reads a panel's settings: account, assignment, serial number, firmware versions, GSM operator.
 */
public class PanelSettingsVer2 extends PanelRequest {
    private final Panel panel;

    public PanelSettingsVer2(Panel panel) {
        super("PanelSettingsVer2", panel.id);
        this.panel = panel;
    }

    @Override
    public void applyResponse(ValueReader reader) {
        super.applyResponse(reader);
        panel.getInfo().updateFromRecord(reader);
    }
}
