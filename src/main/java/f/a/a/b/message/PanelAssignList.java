/*
 * Asks for the logins a panel is shared with. When the reply arrives, its Users entry is handed to
 * the given UserCode collection's sync.
 */
package f.a.a.b.message;

import app.panel.Panel;
import app.panel.UserCode;
import net.valvodex.client.ValueReader;

/**
 * Reads the logins a panel is shared with.
 */
public class PanelAssignList extends PanelRequest {
    private final UserCode.UserCodeFactory users;

    public PanelAssignList(Panel panel, UserCode.UserCodeFactory users) {
        super("PanelAssignList", panel.id);
        this.users = users;
    }

    @Override
    public void applyResponse(ValueReader reader) {
        super.applyResponse(reader);
        users.sync(reader, "Users");
    }
}
