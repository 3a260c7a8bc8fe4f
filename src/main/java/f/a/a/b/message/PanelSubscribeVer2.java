package f.a.a.b.message;

import net.valvodex.client.ParamWriter;

/**
 * Subscribes this phone's push token to a panel's arm and disarm notifications, or unsubscribes it.
 */
public class PanelSubscribeVer2 extends PanelRequest {
    private final String token;
    private final boolean subscribe;

    public PanelSubscribeVer2(int panelId, String token, boolean subscribe) {
        super("PanelSubscribeVer2", panelId);
        this.token = token;
        this.subscribe = subscribe;
    }

    @Override
    public void addRequestHeaders(ParamWriter writer) {
        super.addRequestHeaders(writer);
        writer.putString("Token", token);
        writer.putBoolean("Subscribe", subscribe);
    }
}
