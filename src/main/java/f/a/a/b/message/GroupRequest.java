package f.a.a.b.message;

import app.panel.Group;
import net.valvodex.client.ParamWriter;

/**
 * A request about one group of a panel: it carries the group's number.
 */
abstract class GroupRequest extends PanelRequest {
    protected final Group group;

    GroupRequest(String methodName, Group group) {
        super(methodName, group.getPanel().id);
        this.group = group;
    }

    @Override
    public void addRequestHeaders(ParamWriter writer) {
        super.addRequestHeaders(writer);
        writer.putInt("GroupNumber", group.getGroupNumber());
    }
}
