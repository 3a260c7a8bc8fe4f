/*
 * Requests one zone's settings. The headers carry the owning panel's id and the zone's id, and the
 * reply goes to the zone's settings object, which updates itself from it.
 */
package f.a.a.b.message;

import app.panel.Zone;
import net.valvodex.client.ParamWriter;
import net.valvodex.client.ValueReader;

/**
 * Reads a zone's settings: bypass, forced arming and zone type.
 */
public class ZoneSettings extends PanelRequest {
    private final Zone zone;

    public ZoneSettings(Zone zone) {
        super("ZoneSettings", zone.getPanel().id);
        this.zone = zone;
    }

    @Override
    public void addRequestHeaders(ParamWriter writer) {
        super.addRequestHeaders(writer);
        writer.putInt("ZoneId", zone.id);
    }

    @Override
    public void applyResponse(ValueReader reader) {
        super.applyResponse(reader);
        zone.getSettings().update(reader);
    }
}
