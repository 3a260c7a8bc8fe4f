package f.a.a.b.message;

import app.panel.Panel;

/**
 * Takes a login's access to a panel away.
 */
public class PanelDeny extends PanelAssign {
    public PanelDeny(Panel panel, String login) {
        super("PanelDeny", panel, login);
    }
}
