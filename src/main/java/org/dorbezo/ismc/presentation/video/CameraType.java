/*
 * Kinds of camera that choose CameraRepository's insert and update queries.
 */
package org.dorbezo.ismc.presentation.video;

public enum CameraType {
    VSTARCAM,
    RTSP_CAMERA,
    HIKVISION_DVR;
}
