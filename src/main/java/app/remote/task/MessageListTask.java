/*
 * Loads events for one panel received before a date, up to a limit. The callback is handed to
 * PanelEvents, and the state listener only covers failure, answering it with an empty list.
 */
package app.remote.task;

import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.TaskState;
import f.a.a.b.message.PanelEvents;
import app.panel.ParsedRecord;
import core.util.callback.ResultCallback;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class MessageListTask extends RequestTask {
    public MessageListTask(final ResultCallback<List<ParsedRecord>> listener, int panelId, Date receivedBefore, int limit) {
        super(null, new StateListener() {
            @Override
            public final void onStateChanged(TaskState status, Exception exception) {
                if (status == TaskState.Failed) {
                    listener.onResult(new ArrayList<>());
                }
            }
        }, new PanelEvents(Integer.valueOf(panelId), receivedBefore, limit, listener));
    }
}
