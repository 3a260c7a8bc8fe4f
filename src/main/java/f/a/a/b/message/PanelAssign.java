/*
 * Builds the call that shares a panel with a login: the parent writes the panel id, and this adds
 * the login. The package constructor lets a subclass send the same headers under another method
 * name.
 */
package f.a.a.b.message;

import app.panel.Panel;
import net.valvodex.client.ParamWriter;

/**
 * Shares a panel with another login.
 */
public class PanelAssign extends PanelRequest {
    private final String login;

    public PanelAssign(Panel panel, String login) {
        this("PanelAssign", panel, login);
    }

    PanelAssign(String methodName, Panel panel, String login) {
        super(methodName, panel.id);
        this.login = login;
    }

    @Override
    public void addRequestHeaders(ParamWriter writer) {
        super.addRequestHeaders(writer);
        writer.putString("Login", login);
    }
}
