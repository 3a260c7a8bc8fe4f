/*
 * Requests the signed-in account's panels and syncs the reply's Panels list into the Site's panel
 * collection, the same one that Site's lookups walk.
 */
package f.a.a.b.message;

import app.panel.Site;
import app.remote.task.RequestTask;
import net.valvodex.client.ValueReader;

/**
 * Reads the account's panels into its panel list.
 */
public class PanelList extends RequestTask.SessionRequest {
    private final Site user;

    public PanelList(Site user) {
        super("PanelList");
        this.user = user;
    }

    @Override
    public void applyResponse(ValueReader reader) {
        super.applyResponse(reader);
        user.getDevices().sync(reader, "Panels");
    }
}
