/*
 * Runs on the UI thread after a typed code fails validation, showing the same invalid-key error as
 * a rejected scan through the activity's showError path.
 */
package org.dorbezo.ismc.presentation;

import org.dorbezo.ismc.R;

final class InvalidCodeTask implements Runnable {
    final ManualCodeListener owner;

    InvalidCodeTask(ManualCodeListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        PanelAssignActivity activity = this.owner.activity;
        String message = this.owner.activity.getString(R.string.error_encryption_key_invalid);
        PanelAssignActivity.showErrorFor(activity, message);
    }
}
