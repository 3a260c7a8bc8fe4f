/*
 * Runs on the UI thread to start activation of a scanned code that BarcodeListener has already
 * stripped and validated.
 */
package org.dorbezo.ismc.presentation;

final class SubmitBarcodeTask implements Runnable {
    final String code;
    final BarcodeListener listener;

    SubmitBarcodeTask(String code, BarcodeListener listener) {
        this.code = code;
        this.listener = listener;
    }

    @Override
    public final void run() {
        PanelAssignActivity.activatePanelFor(this.listener.activity, this.code);
    }
}
