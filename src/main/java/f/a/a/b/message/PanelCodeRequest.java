package f.a.a.b.message;

import app.panel.AccessCode;
import app.remote.task.RequestTask;
import net.valvodex.client.ValueReader;

import java.util.UUID;

/**
 * Asks for a new access code to register a panel with; the reply also names the operation that
 * ends when the code has been entered on the panel.
 */
public class PanelCodeRequest extends RequestTask.SessionRequest {
    private AccessCode code;
    private UUID operationId;

    public PanelCodeRequest() {
        super("PanelCodeRequest");
    }

    @Override
    public void applyResponse(ValueReader reader) {
        super.applyResponse(reader);
        code = new AccessCode(reader.readString("Code"));
        operationId = reader.readUuid("OperationId");
    }

    public AccessCode getCode() {
        return code;
    }

    public UUID getOperationId() {
        return operationId;
    }
}
