package f.a.a.b.message;

import app.remote.task.RequestTask;
import net.valvodex.client.ParamWriter;

/**
 * A request about one panel: it carries the panel's id.
 */
abstract class PanelRequest extends RequestTask.SessionRequest {
    private final long panelId;

    PanelRequest(String methodName, long panelId) {
        super(methodName);
        this.panelId = panelId;
    }

    @Override
    public void addRequestHeaders(ParamWriter writer) {
        super.addRequestHeaders(writer);
        writer.putLong("PanelId", panelId);
    }
}
