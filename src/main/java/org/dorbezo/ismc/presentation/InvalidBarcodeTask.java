/*
 * Runs on the UI thread after a scanned code fails validation and shows the invalid-key error
 * through showError, which resets the scanner first.
 */
package org.dorbezo.ismc.presentation;

import org.dorbezo.ismc.R;

final class InvalidBarcodeTask implements Runnable {
    final BarcodeListener listener;

    InvalidBarcodeTask(BarcodeListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        PanelAssignActivity activity = this.listener.activity;
        String message = this.listener.activity.getString(R.string.error_encryption_key_invalid);
        PanelAssignActivity.showErrorFor(activity, message);
    }
}
