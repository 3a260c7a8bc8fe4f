package f.a.a.b.message;

import app.panel.DeviceStatus;
import app.panel.Panel;
import net.valvodex.client.ValueReader;

/**
 * Reads the state records of a panel's devices and applies them to the panel.
 */
public class PanelStateVer2 extends PanelRequest {
    private final Panel panel;

    public PanelStateVer2(Panel panel) {
        super("PanelStateVer2", panel.id);
        this.panel = panel;
    }

    @Override
    public void applyResponse(ValueReader reader) {
        super.applyResponse(reader);
        java.util.Date date = reader.readDate("Date");
        if (reader.tryEnter("Devices")) {
            panel.applyUpdate(new DeviceStatus.StateReader(reader), date);
        }
    }
}
