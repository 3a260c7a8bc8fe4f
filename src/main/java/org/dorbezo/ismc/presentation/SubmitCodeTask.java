/*
 * Runs on the UI thread once ManualCodeListener has accepted the typed code. It reads the dialog's
 * activation_code field again and passes that text, with no stripping, to activatePanel.
 */
package org.dorbezo.ismc.presentation;

import android.view.View;
import android.widget.EditText;

import app.client.core.ViewIds;

final class SubmitCodeTask implements Runnable {
    final ManualCodeListener owner;

    SubmitCodeTask(ManualCodeListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        PanelAssignActivity activity = this.owner.activity;
        View hiddenEnteringCode = this.owner.view;
        EditText codeField = (EditText) hiddenEnteringCode.findViewById(ViewIds.activation_code);
        PanelAssignActivity.activatePanelFor(activity, codeField.getText().toString());
    }
}
