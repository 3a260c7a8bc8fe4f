package org.dorbezo.ismc.presentation;

import android.widget.Button;

import app.client.core.ViewIds;
import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.TaskState;
import app.panel.Site;

/**
 * Enables scanning only when the panel list loaded and hasPanelAwaitingActivation is true.
 * Failure, cancellation or no panel closes the screen through showNoPanelError.
 */
final class KeyLoadListener implements StateListener {
    final Site site;
    final PanelAssignActivity activity;

    KeyLoadListener(Site site, PanelAssignActivity activity) {
        this.site = site;
        this.activity = activity;
    }

    @Override
    public final void onStateChanged(TaskState status, Exception error) {
        switch(status) {
            case Succeeded:
                if (this.site.hasPanelAwaitingActivation()) {
                    Button button = (Button) this.activity.findViewCached(ViewIds.scanning_button);
                    button.setEnabled(true);
                    button = (Button) this.activity.findViewCached(ViewIds.scanning_button);
                    button.setAlpha(1.0F);
                    break;
                }
                // no panel to assign: fall through to the error
            case Failed:
            case Cancelled:
                PanelAssignActivity.showNoPanelErrorFor(this.activity);
                break;
            default:
        }
    }
}
