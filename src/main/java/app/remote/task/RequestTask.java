/*
 * Sends one SessionRequest to the server as a background task. onBeforeExecute builds the HTTP
 * call from the request, runInBackground sends it, and onAfterExecute checks the stored reply and
 * lets the request apply it. By default, SessionRequest writes the session id and a request id
 * through addRequestHeaders and reads the next request id in applyResponse, so consecutive calls
 * are chained through the counter kept by SessionManager.
 */
package app.remote.task;

import app.codec.TaskManager.CompositeTask;
import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.Task;
import app.session.SessionManager;
import net.valvodex.client.HttpCall;
import net.valvodex.client.ParamWriter;
import net.valvodex.client.ResultReader;
import net.valvodex.client.ServiceCall;
import net.valvodex.client.ValueReader;

public class RequestTask extends Task {
    private HttpCall call;
    private final SessionRequest request;

    public static class SessionRequest extends ServiceCall {
        private ResultReader response;

        public SessionRequest(String methodName) {
            // The root element defaults to the method name plus Response, so a method named Foo
            // expects a FooResponse root.
            this(methodName, methodName + "Response");
        }

        public SessionRequest(String methodName, String rootName) {
            super(methodName, rootName);
        }

        public void applyResponse(ValueReader reader) {
            reader.enter(this.rootElement);
            // The server's NextRequestId is stored, and addRequestHeaders sends
            // it back as RequestId on the next call.
            SessionManager.instance.setNextRequestId(reader.readLong("NextRequestId"));
        }

        public void addRequestHeaders(ParamWriter writer) {
            writer.putLong("RequestId", SessionManager.instance.getNextRequestId());
            writer.putUuid("Session", SessionManager.instance.getSessionId());
        }

        @Override
        public final void readResult(ResultReader reader) {
            // Only the reader is kept here; it is checked and applied later in completeRequest,
            // after the call has finished.
            this.response = reader;
        }

        @Override
        public final void writeParams(ParamWriter writer) {
            addRequestHeaders(writer);
        }

        private void completeRequest() {
            response.checkFault();
            applyResponse(response);
        }
    }

    public RequestTask(SessionRequest request) {
        this(null, null, request);
    }

    public RequestTask(CompositeTask parent, SessionRequest request) {
        this(parent, null, request);
    }

    public RequestTask(StateListener listener, SessionRequest request) {
        this(null, listener, request);
    }

    public RequestTask(CompositeTask parent, StateListener listener, SessionRequest request) {
        super(parent, listener);
        this.request = request;
    }

    @Override
    protected final void runInBackground() {
        super.runInBackground();
        try {
            SessionManager.instance.send(call);
        } catch (Exception e) {
            // Send errors are stored, not thrown; onAfterExecute reports them.
            setError(e);
        }
    }

    @Override
    protected void onBeforeExecute() {
        super.onBeforeExecute();
        this.call = SessionManager.instance.createJsonRequest(this.request);
    }

    @Override
    protected void onAfterExecute() {
        super.onAfterExecute();
        // A stored send error goes to handleFault, and processing stops before the reply is
        // touched.
        if (getError() != null) {
            SessionManager.instance.handleFault(getError());
            return;
        }
        try {
            this.request.completeRequest();
            // reopen runs only after the reply was applied without error.
            SessionManager.instance.reopen();
        } catch (Exception ex) {
            // Errors from reading the reply also go to handleFault, but unlike send errors they
            // are rethrown to the task.
            SessionManager.instance.handleFault(ex);
            throw ex;
        }
    }
}
