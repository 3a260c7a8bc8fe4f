/*
 * Ties a CameraSource to the lifetime of the camera SurfaceView. The camera starts previewing into
 * the surface once the surface has been created and stops when the surface is destroyed, so frames
 * reach the barcode detector only while the surface exists.
 */
package org.dorbezo.ismc.presentation;

import android.annotation.SuppressLint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

import app.client.core.ViewIds;

public final class CameraSurfaceCallback implements SurfaceHolder.Callback {
    final CameraSource cameraSource;
    final PanelAssignActivity activity;

    CameraSurfaceCallback(CameraSource cameraSource, PanelAssignActivity activity) {
        this.cameraSource = cameraSource;
        this.activity = activity;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    @SuppressLint("MissingPermission")
    public void surfaceCreated(SurfaceHolder holder) {
        CameraSource source = this.cameraSource;
        SurfaceView cameraView = (SurfaceView) this.activity.findViewCached(ViewIds.camera_view);
        try {
            source.start(cameraView.getHolder());
        } catch (IOException e) {
            // A SurfaceHolder callback cannot throw checked exceptions, so a failed camera start
            // is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.cameraSource.stop();
    }
}
