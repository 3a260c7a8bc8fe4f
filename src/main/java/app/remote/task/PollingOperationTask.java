/*
 * Runs a panel command as a server-side operation. run wraps the subclass's createCommand in a
 * PanelOperation, and once that is accepted, runChild polls PanelOperationReply by operation id
 * until the status leaves Pending. On Succeeded the reply goes to the command's handleResponse;
 * any other final status raises a ServerFault. Subclasses that need a request code are started
 * through setRequestCode.
 */
package app.remote.task;

import app.codec.TaskManager.CompositeTask;
import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.Task;
import net.valvodex.client.ErrorCode;
import net.valvodex.client.ServerFault;
import f.a.a.b.message.PanelOperation;
import f.a.a.b.message.PanelOperation.PanelOperationCancel;
import f.a.a.b.message.PanelOperationReply;
import app.panel.Request;

public abstract class PollingOperationTask extends CompositeTask {
    private Request command;
    private int pollCount;
    private Task pollTask;
    private PanelOperation request;
    private int requestCode;
    private Task requestTask;
    private PanelOperationReply operation;

    protected abstract Request createCommand();

    public PollingOperationTask(CompositeTask parent, StateListener listener) {
        super(parent, listener);
    }

    @Override
    public void cancel() {
        // A cancel is sent to the server only while the operation has an id, this task is not
        // terminal and the last polled status is still Pending; errors from that send are printed
        // and local cancellation goes ahead.
        if (!(this.request == null || this.request.getOperationId() == null || getState().terminal || this.operation == null || this.operation.getStatus() != Request.RequestStatus.Pending)) {
            try {
                new RequestTask(new PanelOperationCancel(this.request.getOperationId())).run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.cancel();
    }

    /**
     * Setting the request code starts the task. Subclasses read the code through getRequestCode()
     * in createCommand.
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        run();
    }

    @Override
    protected void runChild(Task task) {
        try {
            if (task == this.requestTask && task.isSucceeded()) {
                if (this.request.getOperationId() == null) {
                    throw new IllegalArgumentException("Operation uid missed");
                }
                this.operation = new PanelOperationReply(this.request.getOperationId());
                this.pollTask = new RequestTask(this, this.operation);
                // The first poll waits 1900 ms after the operation was accepted.
                this.pollTask.setDelay(1900);
                this.pollTask.run();
            }
            if (task == this.pollTask && task.isSucceeded()) {
                switch (this.operation.getStatus()) {
                    case Pending:
                        this.pollCount++;
                        // poll quickly at first, then back off
                        this.pollTask.setDelay(this.pollCount > 5 ? this.pollCount > 10 ? 10000 : 2000 : 500);
                        this.pollTask.run();
                        return;
                    case Succeeded:
                        this.command.handleResponse(this.operation.getReply());
                        return;
                    default:
                        throw new ServerFault(ErrorCode.REQUEST_FAILED, "Device operation failed");
                }
            }
        } catch (Throwable thrown) {
            // Exceptions, including the ServerFault above, leave runChild unchanged and
            // undeclared.
            throw rethrow(thrown);
        }
    }

    protected int getRequestCode() {
        return this.requestCode;
    }

    @Override
    public void run() {
        super.run();
        // The count restarts on each run, so a restarted task polls fast again.
        this.pollCount = 0;
        this.command = createCommand();
        this.request = new PanelOperation(this.command);
        this.requestTask = new RequestTask(this, this.request);
        this.requestTask.run();
    }

    // Rethrows any exception, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
