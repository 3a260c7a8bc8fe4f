/*
 * Registers a new panel for a user in steps, with each child starting the next from runChild. A
 * PanelCodeRequest yields an access code that is passed to the listener, and PanelOperationReply
 * is polled until the operation ends. A PollingOperationTask then sends TimeRequest to that panel,
 * and PanelActivate activates it with the short code. Finally the panel is found or created among
 * the user's devices and reported. The task fields hold each child so runChild can tell which one
 * finished.
 */
package app.remote.task;

import app.codec.TaskManager.CompositeTask;
import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.Task;
import net.valvodex.client.ErrorCode;
import net.valvodex.client.ServerFault;
import f.a.a.b.message.PanelActivate;
import f.a.a.b.message.PanelCodeRequest;
import f.a.a.b.message.PanelOperation.PanelOperationCancel;
import f.a.a.b.message.PanelOperationReply;
import app.panel.AccessCode;
import app.panel.Panel;
import app.panel.Request;
import app.panel.Request.TimeRequest;
import app.panel.Site;
import java.util.UUID;

public final class RegistrationTask extends CompositeTask {
    private AccessCode accessCode;
    private PanelCodeRequest codeRequest;
    private Task timeTask;
    private Task activateTask;
    private Task initialTask;
    private final RegistrationListener registrationListener;
    private PanelOperationReply operation;
    private Task pollTask;
    private final Site user;

    public interface RegistrationListener {
        void onAccessCodeReceived(AccessCode accessCode);

        void onPanelLoaded(Panel panel);
    }

    public RegistrationTask(StateListener listener, RegistrationListener registrationListener, Site user) {
        super(listener);
        this.registrationListener = registrationListener;
        this.user = user;
    }

    @Override
    public void cancel() {
        UUID uuid = this.codeRequest.getOperationId();
        // The server operation is cancelled only while this task is not terminal and the poll task
        // exists and has not ended; send errors are printed and local cancellation proceeds.
        if (!getState().terminal && this.pollTask != null) {
            Task task = this.pollTask;
            if (!(task == null || task.getState().terminal || uuid == null)) {
                try {
                    new RequestTask(new PanelOperationCancel(uuid)).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.cancel();
    }

    @Override
    protected void runChild(Task task) {
        try {
            Task nextTask;
            long timeout;
            if (task == this.initialTask && task.isSucceeded()) {
                this.accessCode = this.codeRequest.getCode();
                AccessCode accessCode = this.accessCode;
                // A reply without an access code or without an operation id ends the registration
                // with an exception; the code is checked and reported first, so the listener may
                // already have seen it when a missing id fails the task.
                if (accessCode == null) {
                    throw new IllegalArgumentException("Access code missed");
                }
                if (this.registrationListener != null) {
                    this.registrationListener.onAccessCodeReceived(accessCode);
                }
                if (this.codeRequest.getOperationId() == null) {
                    throw new IllegalArgumentException("Operation uid missed");
                }
                this.operation = new PanelOperationReply(this.codeRequest.getOperationId());
                this.pollTask = new RequestTask(this, this.operation);
                nextTask = this.pollTask;
                // The first poll waits 8 seconds; later pending replies repoll after 1 second.
                timeout = 8000;
                nextTask.setDelay(timeout);
            } else if (task != this.pollTask || !task.isSucceeded()) {
                if (task == this.timeTask && task.isSucceeded()) {
                    // Activation needs the panel id and the short form of the access code.
                    this.activateTask = new RequestTask(this, new PanelActivate(this.operation.getPanelId(), this.accessCode.toShort()));
                    nextTask = this.activateTask;
                } else if (task == this.activateTask && task.isSucceeded()) {
                    // The panel is looked up by panel id and created among the user's devices
                    // if absent.
                    Panel panel = this.user.findDeviceById(this.operation.getPanelId());
                    if (panel == null) {
                        panel = this.user.getDevices().getOrCreate(this.operation.getPanelId());
                    }
                    if (this.registrationListener != null) {
                        this.registrationListener.onPanelLoaded(panel);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            } else {
                switch (this.operation.getStatus()) {
                    case Succeeded:
                        // The time request runs as a nested polling operation with this task as
                        // parent and no listener. It is built from the panel id in the poll reply
                        // and the full access code, while activation later uses the short form.
                        this.timeTask = new PollingOperationTask(this, null) {
                            @Override
                            protected Request createCommand() {
                                return new TimeRequest(RegistrationTask.this.operation.getPanelId(), RegistrationTask.this.accessCode);
                            }
                        };
                        nextTask = this.timeTask;
                        break;
                    case Pending:
                        nextTask = this.pollTask;
                        timeout = 1000;
                        nextTask.setDelay(timeout);
                        break;
                    case Failed:
                        // Failed and Expired map to distinct error codes; any other status ends
                        // processing quietly with no next step.
                        throw new ServerFault(ErrorCode.REQUEST_FAILED, "Registration failed");
                    case Expired:
                        throw new ServerFault(ErrorCode.REQUEST_EXPIRED, "Registration expired");
                    default:
                        return;
                }
            }
            // Each branch that reaches here has set nextTask; in the Pending case the same poll
            // task runs again with its new one-second delay.
            nextTask.run();
        } catch (Throwable thrown) {
            // Exceptions thrown above escape runChild unchanged and undeclared.
            throw rethrow(thrown);
        }
    }

    @Override
    public void run() {
        super.run();
        this.codeRequest = new PanelCodeRequest();
        this.initialTask = new RequestTask(this, this.codeRequest);
        this.initialTask.run();
    }

    // Rethrows any exception, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
