package f.a.a.b.message;

import app.panel.Group;
import net.valvodex.client.ValueReader;

/**
 * Reads who last armed or disarmed a group, and when.
 */
public class GroupPersonLastAction extends GroupRequest {
    public GroupPersonLastAction(Group group) {
        super("GroupPersonLastAction", group);
    }

    @Override
    public void applyResponse(ValueReader reader) {
        super.applyResponse(reader);
        group.getPersonEvent().updateFromRecord(reader);
    }
}
