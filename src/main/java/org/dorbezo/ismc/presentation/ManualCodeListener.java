/*
 * Handles the Apply button of the manual-entry dialog. It reads the text in the dialog's
 * activation_code field, checks it with AccessCode.isValid, and posts SubmitCodeTask or
 * InvalidCodeTask to the activity's UI thread. SubmitCodeTask reads the field again through the
 * view held here.
 */
package org.dorbezo.ismc.presentation;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.client.core.ViewIds;
import app.panel.AccessCode;

final class ManualCodeListener implements DialogInterface.OnClickListener {
    final PanelAssignActivity activity;
    final View view;

    ManualCodeListener(PanelAssignActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        View hiddenEnteringCode = this.view;
        EditText codeField = (EditText) hiddenEnteringCode.findViewById(ViewIds.activation_code);
        // The raw text is validated here; unlike the scan path, no non-word characters are
        // stripped first.
        boolean valid = AccessCode.isValid(codeField.getText().toString());
        PanelAssignActivity target;
        Runnable action;
        if (valid) {
            target = this.activity;
            action = new SubmitCodeTask(this);
            target.runOnUiThread(action);
        } else {
            target = this.activity;
            action = new InvalidCodeTask(this);
            target.runOnUiThread(action);
        }

    }
}
