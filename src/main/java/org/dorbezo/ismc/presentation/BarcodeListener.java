package org.dorbezo.ismc.presentation;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import app.panel.AccessCode;
import kotlin.text.Regex;

/**
 * receiveDetections runs on a detector thread, so activation and errors are posted to the UI
 * thread.
 */
public final class BarcodeListener implements Detector.Processor<Barcode> {
    final PanelAssignActivity activity;

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        if (PanelAssignActivity.isDetectionEnabled(this.activity) && ((SparseArray) detections.getDetectedItems()).size() > 0) {
            // Handle only the first detection until the user dismisses the result
            PanelAssignActivity.setDetectionEnabled(this.activity, false);
            // Only the first barcode in the frame is used.
            Object item = ((SparseArray) detections.getDetectedItems()).valueAt(0);
            String displayValue = ((Barcode) item).displayValue;
            // Strip everything except word characters
            Regex nonWord = new Regex("\\W");
            String code = nonWord.replace((CharSequence) displayValue, "");
            boolean valid = AccessCode.isValid(code);
            Runnable action;
            if (valid) {
                action = (Runnable) (new SubmitBarcodeTask(code, this));
                this.activity.runOnUiThread(action);
            } else {
                action = (Runnable) (new InvalidBarcodeTask(this));
                this.activity.runOnUiThread(action);
            }
        }

    }

    @Override
    public void release() {
    }

    BarcodeListener(PanelAssignActivity activity) {
        this.activity = activity;
    }
}
