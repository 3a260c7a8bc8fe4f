package org.dorbezo.ismc.presentation;

import android.view.View;

import org.dorbezo.ismc.presentation.video.CameraInfo;
import org.dorbezo.ismc.presentation.video.CameraLauncher;

/** Hands the clicked camera over to the camera launcher. */
public final class VideoClickListener implements View.OnClickListener {
	final PanelGroupStateFragment panel;
	final CameraInfo videoItem;
	/**
	 * Both references are fixed at construction, so every click opens this same camera.
	 */
	public VideoClickListener(PanelGroupStateFragment panel, CameraInfo videoItem) {
		super();
		this.panel = panel;
		this.videoItem = videoItem;
	}

	@Override
	public final void onClick(View v) {
		CameraLauncher.launch(panel.requireContext(), videoItem);
	}
}
