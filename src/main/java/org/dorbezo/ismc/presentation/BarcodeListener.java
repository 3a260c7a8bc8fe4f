/*
 * Handles barcode detections, which arrive off the UI thread. The first detected value is stripped
 * and checked with AccessCode.isValid, then SubmitBarcodeTask or InvalidBarcodeTask runs on the
 * activity's UI thread. The activity's detectionEnabled flag admits one detection at a time.
 */
package org.dorbezo.ismc.presentation;


import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import app.panel.AccessCode;
import kotlin.text.Regex;

public final class BarcodeListener implements Detector.Processor<Barcode> {
    final PanelAssignActivity activity;

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        if (PanelAssignActivity.isDetectionEnabled(this.activity) && detections.getDetectedItems().size() > 0) {
            // Handle only the first detection until the user dismisses the result
            PanelAssignActivity.setDetectionEnabled(this.activity, false);
            // Only the first item in the frame is used; any others in the same frame are dropped.
            Barcode item = detections.getDetectedItems().valueAt(0);
            String displayValue = item.displayValue;
            // Strip everything except word characters
            Regex nonWord = new Regex("\\W");
            // Every non-word character is removed, so for example "AB-12 34" becomes "AB1234"
            // before validation.
            String code = nonWord.replace(displayValue, "");
            boolean valid = AccessCode.isValid(code);
            Runnable action;
            if (valid) {
                action = new SubmitBarcodeTask(code, this);
                // The activation touches views, so it is posted to the main thread instead of
                // running on the detector's thread.
                this.activity.runOnUiThread(action);
            } else {
                action = new InvalidBarcodeTask(this);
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
