/*
 * Runs a back-camera preview that scans for QR codes and returns the first code's device id to the
 * caller as the DEVICE_ID extra with RESULT_OK. The camera starts when the preview surface is
 * created, or after a late permission grant, and stops when the surface is destroyed. Every
 * detection is passed to detectionProcessor. It takes the first code, reads an "ID" entry when the
 * code is JSON and otherwise keeps only its word characters, then closes the activity.
 */
package org.dorbezo.ismc.presentation.video;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import org.dorbezo.ismc.R;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityQrDetector extends Activity {
    /**
     * Built in onCreate; started from surfaceCreated and stopped in surfaceDestroyed.
     */
    private CameraSource cameraSource;
    private SurfaceView cameraView;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // Runtime permission exists only from Android M on; below that the camera starts
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    cameraSource.start(cameraView.getHolder());
                } else {
                    cameraSource.start(cameraView.getHolder());
                }
            } catch (IOException ie) {
                // A start failure is only logged, so the preview stays blank.
                Log.e("CAMERA SOURCE", ie.getMessage());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            cameraSource.stop();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.panel_assignment_qr_reader);

        cameraView = findViewById(R.id.camera_view);

        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(this);
        // Restricts detection to QR codes.
        builder.setBarcodeFormats(Barcode.QR_CODE);
        Detector<Barcode> barcodeDetector = builder.build();

        // Asks with request code 1, which onRequestPermissionsResult checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);

        CameraSource.Builder cameraBuilder = new CameraSource.Builder(this, barcodeDetector).setFacing(CameraSource.CAMERA_FACING_BACK);
        cameraBuilder.setAutoFocusEnabled(true);
        cameraSource = cameraBuilder.build();

        // The camera can only start once this callback sees the surface created.
        cameraView.getHolder().addCallback(surfaceCallback);
        // Routes every detection result to detectionProcessor.
        barcodeDetector.setProcessor(detectionProcessor);
    }

    /**
     * A grant that comes after the surface was created starts the camera that surfaceCreated left
     * stopped. Before that, surfaceCreated starts it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && cameraView.getHolder().getSurface().isValid())
            surfaceCallback.surfaceCreated(cameraView.getHolder());
    }

    private final Detector.Processor<Barcode> detectionProcessor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {
        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            SparseArray<Barcode> qrcodes = detections.getDetectedItems();
            // Frames with no code are ignored and scanning goes on.
            if (qrcodes.size() == 0)
                return;

            // When several codes are in view, only the first in the array is used.
            Barcode barcode = qrcodes.valueAt(0);
            String uid = "";
            // The code holds either a JSON object with an "ID" entry or the plain device id
            try {
                JSONObject json = new JSONObject(barcode.displayValue);
                if (json.has("ID"))
                    uid = json.getString("ID");

            } catch (JSONException e) {
                // A value that is not JSON keeps only letters, digits and underscores, e.g. "AB-12
                // 34" becomes "AB1234".
                uid = barcode.displayValue.replaceAll("\\W", "");
            }
            // ActivityCameraEdit checks RESULT_OK before reading the extra.
            setResult(RESULT_OK, new Intent().putExtra("DEVICE_ID", uid));
            // Closes the reader after the first decoded code, handing control back to the caller.
            finish();
        }
    };
}
