package f.a.a.b.message;

import net.valvodex.client.ParamWriter;

/**
 * Claims a panel shared with this account, by the short form of its access code.
 */
public class PanelActivateAssigned extends PanelRequest {
    private final short code;

    public PanelActivateAssigned(long panelId, short code) {
        this("PanelActivateAssigned", panelId, code);
    }

    PanelActivateAssigned(String methodName, long panelId, short code) {
        super(methodName, panelId);
        this.code = code;
    }

    @Override
    public void addRequestHeaders(ParamWriter writer) {
        super.addRequestHeaders(writer);
        writer.putInt("Code", code);
    }
}
