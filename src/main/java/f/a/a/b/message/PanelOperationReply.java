package f.a.a.b.message;

import app.panel.Request;
import net.valvodex.client.ValueReader;

import java.util.UUID;

/**
 * Polls an operation: its status and, once it succeeded, the panel's reply frame and the panel it
 * concerns.
 */
public class PanelOperationReply extends PanelOperation.PanelOperationCancel {
    private Request.RequestStatus status = Request.RequestStatus.Unknown;
    private byte[] reply;
    private int panelId;

    public PanelOperationReply(UUID operationId) {
        super("PanelOperationReply", operationId);
    }

    @Override
    public void applyResponse(ValueReader reader) {
        super.applyResponse(reader);
        status = Request.RequestStatus.fromString(reader.readString("Status"));
        if (status == Request.RequestStatus.Succeeded) {
            reply = reader.readBytes("Reply");
            panelId = reader.readInt("PanelId");
        }
    }

    public Request.RequestStatus getStatus() {
        return status;
    }

    public byte[] getReply() {
        return reply;
    }

    /**
     * The id of the panel the operation concerns.
     */
    public int getPanelId() {
        return panelId;
    }
}
