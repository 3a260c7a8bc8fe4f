package f.a.a.b.message;

import app.panel.Group;
import net.valvodex.client.ValueReader;

/**
 * Reads a group's arming settings: entry and exit times, arm-stay, account.
 */
public class GroupSettings extends GroupRequest {
    public GroupSettings(Group group) {
        super("GroupSettings", group);
    }

    @Override
    public void applyResponse(ValueReader reader) {
        super.applyResponse(reader);
        group.getArmingInfo().updateFromRecord(reader);
    }
}
