/*
 * Sends a command frame to one panel and keeps the operation id the reply returns; the nested
 * cancel call sends such an id back. The command supplies the panel id, the frame bytes and
 * whether they are encrypted. The operation id stays null until applyResponse has run.
 */
package f.a.a.b.message;

import app.panel.Request;
import app.remote.task.RequestTask;
import net.valvodex.client.ParamWriter;
import net.valvodex.client.ValueReader;

import java.util.UUID;

/**
 * Hands a command frame to the panel; the reply names the operation to poll.
 */
public class PanelOperation extends PanelRequest {
    private final Request command;
    private UUID operationId;

    public PanelOperation(Request command) {
        super("PanelOperation", command.getId());
        this.command = command;
    }

    @Override
    public void addRequestHeaders(ParamWriter writer) {
        super.addRequestHeaders(writer);
        writer.putBytes("Data", command.getPayload());
        writer.putBoolean("Encrypted", command.isEncrypted());
    }

    @Override
    public void applyResponse(ValueReader reader) {
        super.applyResponse(reader);
        operationId = reader.readUuid("OperationId");
    }

    public UUID getOperationId() {
        return operationId;
    }

    /**
     * Cancels a pending operation.
     */
    public static class PanelOperationCancel extends RequestTask.SessionRequest {
        private final UUID operationId;

        public PanelOperationCancel(UUID operationId) {
            this("PanelOperationCancel", operationId);
        }

        /**
         * This package constructor lets a subclass, such as the reply poll, send the same
         * OperationId header under its own method name.
         */
        PanelOperationCancel(String methodName, UUID operationId) {
            super(methodName);
            this.operationId = operationId;
        }

        @Override
        public void addRequestHeaders(ParamWriter writer) {
            super.addRequestHeaders(writer);
            writer.putUuid("OperationId", operationId);
        }
    }
}
