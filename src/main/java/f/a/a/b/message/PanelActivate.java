package f.a.a.b.message;

/**
 * Adds a newly registered panel to the account, by the short form of its new access code.
 */
public class PanelActivate extends PanelActivateAssigned {
    public PanelActivate(int panelId, short code) {
        super("PanelActivate", panelId, code);
    }
}
