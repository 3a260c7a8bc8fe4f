/*
 * Opens the camera that was bound when the listener was built, using the fragment's context each
 * time it is clicked.
 */
package org.dorbezo.ismc.presentation;

import android.view.View;

import org.dorbezo.ismc.presentation.video.CameraInfo;
import org.dorbezo.ismc.presentation.video.CameraLauncher;

/** Hands the clicked camera over to the camera launcher. */
public final class VideoClickListener implements View.OnClickListener {
	final PanelGroupStateFragment fragment;
	final CameraInfo camera;
	public VideoClickListener(PanelGroupStateFragment fragment, CameraInfo camera) {
		super();
		this.fragment = fragment;
		this.camera = camera;
	}

	@Override
	public final void onClick(View v) {
		// requireContext throws IllegalStateException if the fragment is no longer attached to a
		// context when the click arrives.
		CameraLauncher.launch(fragment.requireContext(), camera);
	}
}
