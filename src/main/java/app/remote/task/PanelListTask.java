/*
 * Loads a user's panels in sequence: a PanelList request first, then one PanelItemTask per device,
 * each started only after the previous child succeeded. A failed child stops the chain.
 * panelIterator is the cursor shared between runChild calls.
 */
package app.remote.task;

import app.codec.TaskManager.CompositeTask;
import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.Task;
import f.a.a.b.message.PanelList;
import app.panel.Panel;
import app.panel.Site;
import java.util.Iterator;

public final class PanelListTask extends CompositeTask {
    private Iterator<? extends Panel> panelIterator;
    private Task listTask;
    private final Site user;

    public PanelListTask(CompositeTask parent, Site user) {
        super(parent);
        this.user = user;
    }

    public PanelListTask(StateListener listener, Site user) {
        super(listener);
        this.user = user;
    }

    @Override
    protected void runChild(Task task) {
        if (task.isSucceeded()) {
            Task nextTask;
            Iterator<? extends Panel> it;
            if (task == this.listTask) {
                // The iterator is taken only after the list request succeeds, so it walks the
                // devices as they stand then; with three devices this runs item tasks one, two and
                // three, then returns.
                this.panelIterator = this.user.getDevices().iterator();
                it = this.panelIterator;
                if (it == null || !it.hasNext()) {
                    return;
                }
                nextTask = new PanelItemTask(this, it.next());
            } else {
                it = this.panelIterator;
                if (it == null || !it.hasNext()) {
                    return;
                }
                nextTask = new PanelItemTask(this, it.next());
            }
            nextTask.run();
        }
    }

    @Override
    public void run() {
        super.run();
        this.listTask = new RequestTask(this, new PanelList(this.user));
        this.listTask.run();
    }
}
